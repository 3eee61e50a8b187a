// Stand-in for App Center Crashes' crash report (com.microsoft.appcenter:appcenter-crashes).
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
}
