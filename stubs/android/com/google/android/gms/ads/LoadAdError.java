/*
 * Stand-in for Google Mobile Ads (not served by any registry): only the members MainActivity
 * calls. No ad is ever served; see AdView.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
