/*
 * Stand-in for Google User Messaging Platform (not served by any registry): only the members
 * ConsentManager calls. No consent is required here, so ads may be requested once the
 * information is updated.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
