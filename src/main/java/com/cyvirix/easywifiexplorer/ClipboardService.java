package com.cyvirix.easywifiexplorer;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.net.Socket;

import org.json.JSONObject;

public class ClipboardService {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static String clipboardNew(Context context) throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // an empty clipboard yields null
        if ((clip == null) || (clip.getItemCount() == 0) || (clip.getItemAt(0).getText() == null))
            return null;
        return clip.getItemAt(0).getText().toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void clipboardNew(String text, Context context) throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Via Easy Wifi Explorer", text);
        clipboard.setPrimaryClip(clip);
    }

    private static String clipboardOld(Context context) throws Exception {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = clipboard.getText();
        return (text == null) ? null : text.toString();
    }

    private static void clipboardOld(String text, Context context) throws Exception {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    public static void getText(HTTPHead head, Socket s, Context context) throws Exception {

        if (Looper.myLooper() == null)
            Looper.prepare();

        try {

            String text = null;

            int sdkInt = Build.VERSION.SDK_INT;
            Log.i("ClipboardService", "detected SDK version " + sdkInt);

            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                Log.i("ClipboardService", "using legacy clipboard manager");
                text = clipboardOld(context);
            } else {
                Log.i("ClipboardService", "using new clipboard manager");
                text = clipboardNew(context);
            }

            if (text == null) {
                Log.w("ClipboardService", "did not find text in clipboard, returning empty string");
                text = "";
            }

            Log.i("HTTPServer", "got text " + text + " from clipboard");

            StringBuilder json = new StringBuilder();
            json.append("{\"clipboard\": " + JSONObject.quote(text) + "}");
            byte[] bytes = json.toString().getBytes("UTF-8");
            HTTPHead.handle200(s.getOutputStream(), "application/json", bytes.length);
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();

        } catch (Exception ex) {
            Log.i("HTTPServer", "error getting text from clipboard: " + ex.getMessage());
            ex.printStackTrace(System.err);
            HTTPHead.handle500(s.getOutputStream());
            s.getOutputStream().flush();
        }

    }

    public static void putText(HTTPHead head, Socket s, Context context) throws Exception {

        if (Looper.myLooper() == null)
            Looper.prepare();

        String text = head.getParameters().get("text");

        if ((text == null) || (text.length() == 0)) {
            Log.e("ClipboardService", "empty input parameter 'text'");
            HTTPHead.handle400(s.getOutputStream());
            s.getOutputStream().flush();
            return;
        }

        String url = head.getParameters().get("url");

        try {

            int sdkInt = Build.VERSION.SDK_INT;
            Log.i("ClipboardService", "detected SDK version " + sdkInt);

            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                Log.i("ClipboardService", "using legacy clipboard manager");
                clipboardOld(text, context);
            } else {
                Log.i("ClipboardService", "using new clipboard manager");
                clipboardNew(text, context);
            }

            Log.i("HTTPServer", "put text '" + text + "' to clipboard");

            HTTPHead.handle200(s.getOutputStream(), null, -1);
            s.getOutputStream().flush();

            try {
                if ("true".equalsIgnoreCase(url)) {
                    Log.i("ClipboardService", "opening url " + text);
                    if (!text.startsWith("http://") && !text.startsWith("https://"))
                        text = "http://" + text;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    context.startActivity(intent);
                }
            } catch (Exception ex) {
                Log.w("ClipboardService", "error opening url " + text + ": " + ex.getMessage());
                ex.printStackTrace(System.err);
            }

        } catch (Exception ex) {
            Log.i("HTTPServer", "error putting text '" + text + "' to clipboard: " + ex.getMessage());
            ex.printStackTrace(System.err);
            HTTPHead.handle500(s.getOutputStream());
            s.getOutputStream().flush();
        }

    }

}
