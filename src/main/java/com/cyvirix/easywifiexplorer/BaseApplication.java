package com.cyvirix.easywifiexplorer;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class BaseApplication extends Application {

  private static final String TAG = BaseApplication.class.getName();

  public enum TrackerName {
    APP_TRACKER // Tracker used only in this app.
  }

  HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

  public BaseApplication() {
    super();
    Log.d(TAG, "init");
  }

  synchronized public Tracker getTracker(TrackerName trackerId) {
    if (!trackers.containsKey(trackerId)) {
      Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_tracker);
      t.enableAdvertisingIdCollection(true);
      trackers.put(trackerId, t);
      Log.d(TAG, "initialized app tracker");
    }
    return trackers.get(trackerId);
  }

}
