// Stand-in for the Swrve SDK's purchase rewards (see SwrveSDK here).
package com.swrve.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SwrveIAPRewards {
    final Map<String, Long> items = new LinkedHashMap<>();

    public void addItem(String resourceName, long quantity) {
        items.merge(resourceName, quantity, Long::sum);
    }
}
