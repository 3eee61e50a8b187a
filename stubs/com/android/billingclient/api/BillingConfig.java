// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the store's billing config: the country of the user's store account.
package com.android.billingclient.api;

public class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
