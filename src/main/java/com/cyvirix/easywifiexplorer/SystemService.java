/*
 * Answers a statistics request with one JSON object. The object is built by hand from
 * SystemStatistics, android.os.Build and the "os.version" system property. It is sent on the
 * client socket as a 200 header followed by the UTF-8 body. Numbers are appended bare and text
 * values are wrapped in quotes. Values not yet supplied to SystemStatistics come out as -1 or "-",
 * and battery health as "null".
 */
package com.cyvirix.easywifiexplorer;

import android.util.Log;

import java.net.Socket;

/**
  *
  * A service which provides the system statistics to clients.
  *
  */

public class SystemService {

  static void getStats(HTTPHead header, Socket client) throws Exception {

    StringBuilder out = new StringBuilder();
    out.append("{");
    out.append("\"internalMemoryUsed\": ");
    // Each of the six memory getters re-queries both filesystems, so one response performs six
    // storage reads. Its figures can also come from different moments.
    out.append(SystemStatistics.getInstance().getInternalMemoryUsed());
    out.append(", ");
    out.append("\"internalMemoryTotal\": ");
    out.append(SystemStatistics.getInstance().getInternalMemoryTotal());
    out.append(", ");
    out.append("\"internalMemoryUsage\": ");
    out.append(SystemStatistics.getInstance().getInternalMemoryUsage());
    out.append(", ");
    out.append("\"externalMemoryUsed\": ");
    out.append(SystemStatistics.getInstance().getExternalMemoryUsed());
    out.append(", ");
    out.append("\"externalMemoryTotal\": ");
    out.append(SystemStatistics.getInstance().getExternalMemoryTotal());
    out.append(", ");
    out.append("\"externalMemoryUsage\": ");
    out.append(SystemStatistics.getInstance().getExternalMemoryUsage());
    out.append(", ");
    out.append("\"batteryChargeLevel\": ");
    out.append(SystemStatistics.getInstance().getBatteryChargeLevel());
    out.append(", ");
    out.append("\"batteryChargeStatus\": ");
    out.append("\"" + SystemStatistics.getInstance().getBatteryChargeStatus() + "\"");
    out.append(", ");
    out.append("\"batteryChargeMethod\": ");
    out.append("\"" + SystemStatistics.getInstance().getBatteryChargeMethod() + "\"");
    out.append(", ");
    out.append("\"batteryHealth\": ");
    out.append("\"" + SystemStatistics.getInstance().getBatteryHealth() + "\"");
    out.append(", ");
    out.append("\"wifiSSID\": ");
    out.append("\"" + SystemStatistics.getInstance().getWifiSSID() + "\"");
    out.append(", ");
    out.append("\"wifiLevel\": ");
    out.append(SystemStatistics.getInstance().getWifiLevel());
    out.append(", ");
    out.append("\"manufacturer\": ");
    out.append("\"" + android.os.Build.MANUFACTURER + "\"");
    out.append(", ");
    out.append("\"model\": ");
    out.append("\"" + android.os.Build.MODEL + "\"");
    out.append(", ");
    out.append("\"androidVersion\": ");
    out.append("\"" + android.os.Build.VERSION.RELEASE + "\"");
    out.append(", ");
    out.append("\"apiLevel\": ");
    out.append(android.os.Build.VERSION.SDK_INT);
    out.append(", ");
    out.append("\"kernelVersion\": ");
    out.append("\"" + System.getProperty("os.version") + "\"");
    out.append("}");

    Log.i("SystemService", "got system statistics");
    // the content length must count encoded bytes, not characters
    byte[] body = out.toString().getBytes("UTF-8");
    // The header must go first and carry the byte length of the body. This method flushes but does
    // not close the socket.
    HTTPHead.handle200(client.getOutputStream(), "application/json", body.length);
    client.getOutputStream().write(body);
    client.getOutputStream().flush();

  }

}
