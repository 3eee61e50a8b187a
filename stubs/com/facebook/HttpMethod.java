// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
