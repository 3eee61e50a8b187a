/* Stand-in for the AdZone SDK's error (see AdZone). */
package com.fractionalmedia.sdk;

public class AdZoneError {
    private final String message;

    public AdZoneError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
