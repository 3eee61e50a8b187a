// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
