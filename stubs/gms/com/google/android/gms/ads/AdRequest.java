// Stand-in for Google Play services' ad request (com.google.android.gms.ads.AdRequest): it is built
// and sent nowhere.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }

    }

}
