package com.jalmevik.edtradepad;

import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Asks for the user's consent to ads at every start, showing the consent form when one is
 * required, and starts the ads once consent allows them.
 */
class ConsentManager {

    private static final String LOG_TAG = "ConsentManager_Log";
    final ConsentInformation consentInformation;

    ConsentManager(MainActivity activity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // A failed update only logs, so ads never start on a start whose consent information could
        // not be fetched.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError != null) {
                        Log.d(LOG_TAG, "consent form: " + formError.getMessage());
                    }
                    // Consent stored on an earlier start can allow ads even when the form fails,
                    // so this check runs whether or not formError is set.
                    if (consentInformation.canRequestAds()) {
                        activity.initializeMobileAdsSdk();
                    }
                }),
                requestError -> Log.d(LOG_TAG, "consent information: " + requestError.getMessage()));
    }
}
