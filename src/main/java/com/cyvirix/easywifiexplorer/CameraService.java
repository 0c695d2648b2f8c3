package com.cyvirix.easywifiexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraService {

    static void preview(HTTPHead head, Socket s, Context context) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        YuvImage image = ImageQueue.getQueue().getPreview();

        if (image == null) {
            InputStream asset = context.getAssets().open("img/camera.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(asset);
            asset.close();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bitmap.recycle();
        } else
            try {
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, baos);
            } catch (Exception ex) {
                Log.e("CameraService", "error getting camera preview: " + ex.getMessage());
                ex.printStackTrace(System.err);
                InputStream asset = context.getAssets().open("img/camera.jpg");
                Bitmap bitmap = BitmapFactory.decodeStream(asset);
                asset.close();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bitmap.recycle();
            }

        BufferedOutputStream bos = new BufferedOutputStream(s.getOutputStream());
        HTTPHead.handle200(bos, "image/jpeg", baos.size());
        bos.write(baos.toByteArray());
        bos.flush();

    }

    static void snapshot(HTTPHead head, Socket s, CameraPreview preview) throws Exception {

        try {

            String filename = "snapshot-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpeg";

            File file = new File("/mnt/sdcard", filename);

            preview.snapshot(file);

            StringBuilder json = new StringBuilder();

            json.append("{\"name\": \"" + filename + "\"");
            json.append(", ");
            json.append("\"path\": \"" + file.getAbsolutePath() + "\"");
            json.append("}");

            HTTPHead.handle200(s.getOutputStream(), "application/json", json.length());
            s.getOutputStream().write(json.toString().getBytes("UTF-8"));
            s.getOutputStream().flush();

        } catch (Exception ex) {
            Log.e("CameraService", "error taking snapshot: " + ex.getMessage());
            ex.printStackTrace(System.err);
            HTTPHead.handle500(s.getOutputStream());
            s.getOutputStream().flush();
        }

    }

}
