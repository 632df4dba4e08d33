/*
 * Records the device's language code when the app starts and again whenever the configuration
 * changes, in a static field that other code can read.
 */
package com.jalmevik.edtradepad;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class ApplicationSystemLanguage extends Application {

    private static final String LOG_TAG = "ApplicationSystemLanguage_Log";
    public static String sDefSystemLanguage;

    @Override
    public void onCreate() {
        super.onCreate();
        sDefSystemLanguage = Locale.getDefault().getLanguage();
        Log.d(LOG_TAG, "sDefSystemLanguage is: " + sDefSystemLanguage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The first locale in the configuration's list is the user's primary one.
        Locale locale = newConfig.getLocales().get(0);
        sDefSystemLanguage = locale.getLanguage();
        Log.d(LOG_TAG, "sDefSystemLanguage is config change: " + sDefSystemLanguage);
    }
}
