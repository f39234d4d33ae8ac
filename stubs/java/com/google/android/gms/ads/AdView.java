/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt
 * here: just the members the app calls. No ad ever loads, so nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner that stays empty, so it takes no room.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // an empty banner has no size
    }

    public void setAdUnitId(String adUnitId) {
        // no ad is asked for
    }

    public void loadAd(AdRequest request) {
        // never loads
    }
}
