package com.cyvirix.easywifiexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class AppService {

    static class AppNameComparator implements Comparator<AppMetadata> {

        private int order = 1;

        AppNameComparator(int order) {
            this.order = order;
        }

        @Override
        public int compare(AppMetadata lhs, AppMetadata rhs) {
            return order * lhs.getName().compareToIgnoreCase(rhs.getName());

        }

    }

    static class AppTypeComparator implements Comparator<AppMetadata> {

        private int order = 1;

        AppTypeComparator(int order) {
            this.order = order;
        }

        @Override
        public int compare(AppMetadata lhs, AppMetadata rhs) {
            return order * lhs.getType().compareTo(rhs.getType());

        }

    }

    static class AppUpdatedComparator implements Comparator<AppMetadata> {

        private int order = 1;

        AppUpdatedComparator(int order) {
            this.order = order;
        }

        @Override
        public int compare(AppMetadata lhs, AppMetadata rhs) {
            return order * Long.valueOf(lhs.getUpdated()).compareTo(Long.valueOf(rhs.getUpdated()));
        }

    }

    private static String format(String value) {
        if ((value == null) || (value.length() == 0))
            return "\"\"";
        return JSONObject.quote(value);
    }

    static void delete(HTTPHead head, Socket socket, Context context) throws Exception {

        String pkg = head.getParameters().get("package");

        if ((pkg == null) || (pkg.length() == 0)) {
            Log.e("AppService", "empty input parameter 'pkg'");
            HTTPHead.handle400(socket.getOutputStream());
            socket.getOutputStream().flush();
            return;
        }

        try {
            Log.i("AppService", "request deleting " + socket);
            Uri uri = Uri.parse("package:" + pkg);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            context.startActivity(intent);
            HTTPHead.handle200(socket.getOutputStream(), null, -1);
            socket.getOutputStream().flush();
        } catch (Exception ex) {
            Log.e("HTTPServer", "error deleting " + pkg + ": " + ex.getMessage());
            ex.printStackTrace(System.err);
            HTTPHead.handle500(socket.getOutputStream());
            socket.getOutputStream().flush();
        }

    }

    static void icon(HTTPHead head, Socket socket, Context context, SharedPreferences pref) throws Exception {

        String pkg = head.getParameters().get("package");

        if ((pkg == null) || (pkg.length() == 0)) {
            Log.e("AppService", "empty input parameter 'pkg'");
            HTTPHead.handle400(socket.getOutputStream());
            socket.getOutputStream().flush();
            return;
        }

        try {

            // adaptive and vector icons are no BitmapDrawable, so every icon is drawn at 24 x 24
            Drawable icon = context.getPackageManager().getApplicationIcon(pkg);
            Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 24, 24);
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bitmap.recycle();
            Log.i("AppService", "got icon for package " + pkg);
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            HTTPHead.handle200(out, "image/png", baos.size());
            out.write(baos.toByteArray());
            out.flush();
        } catch (Exception ex) {
            Log.e("HTTPServer", "error getting icon for package " + socket + ": " + ex.getMessage());
            ex.printStackTrace(System.err);
            HTTPHead.handle500(socket.getOutputStream());
            socket.getOutputStream().flush();
        }

    }

    static void list(HTTPHead head, Socket socket, Context context) throws Exception {

        String type = head.getParameters().get("type");
        String search = head.getParameters().get("search");

        StringBuilder json = new StringBuilder();
        json.append("[");

        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // build data structure

        ArrayList<AppMetadata> datas = new ArrayList<>();
        for (ApplicationInfo applicationInfo : packages) {
            PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
            AppMetadata data = new AppMetadata();
            data.setName(applicationInfo.loadLabel(pm).toString());
            data.setPackageName(applicationInfo.packageName);
            data.setVersion(pi.versionName);
            data.setInstalled(pi.firstInstallTime);
            data.setUpdated(pi.lastUpdateTime);
            data.setType(((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) ? "User" : "System");
            data.setSource(applicationInfo.sourceDir);
            if (type != null) {
                if (type.equalsIgnoreCase(data.getType()))
                    datas.add(data);
            } else
                datas.add(data);
        }
        // sort the list

        String sort = head.getParameters().get("sort");
        Log.i("AppService", "sorting apps by " + sort);
        String order = head.getParameters().get("order");
        Log.i("AppService", "sorting apps using order " + order);
        int orderNr = 1;
        if ("desc".equalsIgnoreCase(order))
            orderNr = -1;

        if ("name".equalsIgnoreCase(sort))
            Collections.sort(datas, new AppNameComparator(orderNr));
        if ("type".equals(sort))
            Collections.sort(datas, new AppTypeComparator(orderNr));
        if ("updated".equals(sort))
            Collections.sort(datas, new AppUpdatedComparator(orderNr));

        for (AppMetadata data : datas) {

            if ((search != null) && (!data.getName().toLowerCase().contains(search.toLowerCase())))
                continue;

            if (count > 0)
                json.append(", ");
            count++;

            json.append("{");

            json.append("\"name\": ");
            json.append(format(data.getName()));
            json.append(", ");

            json.append("\"pkg\": ");
            json.append(format(data.getPackageName()));
            json.append(", ");

            json.append("\"version\": ");
            json.append(format(data.getVersion()));
            json.append(", ");

            json.append("\"installed\": ");
            json.append(data.getInstalled());
            json.append(", ");

            json.append("\"updated\": ");
            json.append(data.getUpdated());
            json.append(", ");

            json.append("\"type\": ");
            json.append(format(data.getType()));
            json.append(", ");

            json.append("\"source\": ");
            json.append(format(data.getSource()));

            json.append("}");

        }

        json.append("]");

        Log.i("AppService", "got app list with " + datas.size() + " items");
        HTTPHead.handle200(socket.getOutputStream(), "application/json", -1);
        socket.getOutputStream().write(json.toString().getBytes("UTF-8"));
        socket.getOutputStream().flush();

    }

}
