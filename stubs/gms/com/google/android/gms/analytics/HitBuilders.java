// Stand-in for Google Play services' analytics hit builders (com.google.android.gms.analytics.HitBuilders):
// a screen view hit is a map of fields that the stand-in tracker sends nowhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }

    }

}
