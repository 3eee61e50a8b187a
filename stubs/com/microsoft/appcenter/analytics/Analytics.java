// Stand-in for App Center Analytics (com.microsoft.appcenter:appcenter-analytics): only named as a service class.
package com.microsoft.appcenter.analytics;

public final class Analytics {
    private Analytics() {
    }
}
