/*
 * Stand-in for Google Mobile Ads (not served by any registry): only the members MainActivity
 * calls. No ad is ever served; see AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
