// Stand-in for the Helpshift SDK X's reason of a failed user authentication (com.helpshift). The stand-in
// has no server to check user tokens, so it reports no failure.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
}
