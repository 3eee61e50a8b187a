// Stand-in for the Helpshift SDK X's exception for Android versions it does not run on (com.helpshift).
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
}
