/*
 * Process-wide holder of device statistics, shared through one lazily created instance. Battery
 * and Wi-Fi values are pushed in by the setters and returned as last set, starting as -1 or "-",
 * with battery health starting as null. Storage values are pulled instead: each storage getter
 * re-reads the internal data filesystem and the external storage filesystem before returning its
 * field. A failed read logs the error and leaves the earlier values, initially -1.
 */
package com.cyvirix.easywifiexplorer;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
  *
  * A class which encapsulates the system statistics.
  *
  */

public class SystemStatistics {

  private static SystemStatistics instance;
  
  private int internalUsed = -1;
  private int internalTotal = -1;
  private int internalUsage = -1;
  private int externalUsed = -1;
  private int externalTotal = -1;
  private int externalUsage = -1;
  private int batteryChargeLevel = -1;
  private String batteryChargeStatus = "-";
  private String batteryChargeMethod = "-";
  private String batteryHealth;
  private String wifiSSID = "-";
  private int wifiLevel = -1;

  private SystemStatistics() {
    }

  public static SystemStatistics getInstance() {
    // Created on the first call and reused afterwards.
    if (instance == null) instance = new SystemStatistics();
    return instance;
    }

  private void updateStorage() {

    try {
      StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
      // Dividing the block count by 1024 twice before multiplying by the block size gives
      // megabytes as a double. For example, 1,000,000 used blocks of 4096 bytes give 0.9537 × 4096
      // ≈ 3906 MB.
      internalUsed = (int) (((stats.getBlockCount() - stats.getAvailableBlocks()) / 1024.0 / 1024.0) * stats.getBlockSize());
      internalTotal = (int) ((stats.getBlockCount() / 1024.0 / 1024.0) * stats.getBlockSize());
      // The percentage is truncated toward zero, so 3906 of 12000 MB gives 32.
      internalUsage = (int) (internalUsed * 1.0 / internalTotal * 100);
    } catch(Exception ex) {
      // An internal failure keeps the previous internal values, and the external read below still
      // runs.
      Log.e("HTTPServer", ex.getMessage());
      ex.printStackTrace(System.err);
    }

    try {
      StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
      externalUsed = (int) (((stats.getBlockCount() - stats.getAvailableBlocks()) / 1024.0 / 1024.0) * stats.getBlockSize());
      externalTotal = (int) ((stats.getBlockCount() / 1024.0 / 1024.0) * stats.getBlockSize());
      externalUsage = (int) (externalUsed * 1.0 / externalTotal * 100);
    } catch(Exception ex) {
      Log.e("HTTPServer", ex.getMessage());
      ex.printStackTrace(System.err);
    }

  }

  public String getBatteryHealth() {
    return batteryHealth;
  }

  public void setBatteryHealth(String batteryHealth) {
    this.batteryHealth = batteryHealth;
  }

  public int getBatteryChargeLevel() {
    return batteryChargeLevel;
  }

  public String getBatteryChargeMethod() {
    return batteryChargeMethod;
  }

  public String getBatteryChargeStatus() {
    return batteryChargeStatus;
  }

  public int getExternalMemoryTotal() {
    // Refreshes both filesystems on every call, not only the external one.
    updateStorage();
    return externalTotal;
  }

  public int getExternalMemoryUsage() {
    updateStorage();
    return externalUsage;
  }

  public int getExternalMemoryUsed() {
    updateStorage();
    return externalUsed;
  }

  public int getInternalMemoryTotal() {
    updateStorage();
    return internalTotal;
  }

  public int getInternalMemoryUsage() {
    updateStorage();
    return internalUsage;
  }

  public int getInternalMemoryUsed() {
    updateStorage();
    return internalUsed;
  }

  public int getWifiLevel() {
    return wifiLevel;
  }

  public String getWifiSSID() {
    return wifiSSID;
  }

  public void setBatteryChargeLevel(int batteryChargeLevel) {
    this.batteryChargeLevel = batteryChargeLevel;
  }

  public void setBatteryChargeMethod(String batteryChargeMethod) {
    this.batteryChargeMethod = batteryChargeMethod;
  }

  public void setBatteryChargeStatus(String batteryChargeStatus) {
    this.batteryChargeStatus = batteryChargeStatus;
  }

  public void setWifiLevel(int wifiLevel) {
    this.wifiLevel = wifiLevel;
  }

  public void setWifiSSID(String wifiSSID) {
    this.wifiSSID = wifiSSID;
  }

  }
