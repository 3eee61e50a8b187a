/* Stand-in for the AdZone SDK's start listener (see AdZone). */
package com.fractionalmedia.sdk;

public interface InitializationListener {
    void onSuccess();

    void onFailure(AdZoneError error);
}
