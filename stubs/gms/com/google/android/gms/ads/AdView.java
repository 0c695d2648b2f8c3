// Stand-in for Google Play services' ad banner (com.google.android.gms.ads.AdView): an empty view
// that the layout inflates; loadAd asks no ad server and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

}
