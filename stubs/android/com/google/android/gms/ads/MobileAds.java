/*
 * Stand-in for Google Mobile Ads (not served by any registry): only the members MainActivity
 * calls. No ad is ever served; see AdView.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
