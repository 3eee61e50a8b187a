/* Stand-in for Google's User Messaging Platform (UMP) consent form's listener (see UserMessagingPlatform). */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
