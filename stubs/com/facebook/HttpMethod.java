// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only. Requests are
// made with no method named (null), so none is declared.
package com.facebook;

public enum HttpMethod {
}
