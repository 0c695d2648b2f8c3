// Stand-in for Google Play services' analytics tracker (com.google.android.gms.analytics.Tracker):
// it takes the screen name and the hits it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }

}
