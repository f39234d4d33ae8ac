/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt
 * here: just the members the app calls. No ad ever loads, so nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // no ad is asked for
    }

    public void setAdListener(AdListener adListener) {
        // never loads, so never tells the listener
    }

    public void loadAd(AdRequest request) {
        // never loads
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // nothing loaded, nothing to show
    }
}
