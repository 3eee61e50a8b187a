// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the parameters of the billing config query.
package com.android.billingclient.api;

public class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
