// Stands in for the Smartlook SDK's user properties (com.smartlook.sdk.smartlook), which no
// registry serves here.
package com.smartlook.sdk.smartlook.analytics.identify;

import java.util.HashMap;
import java.util.Map;

public class UserProperties {
    private final Map<String, String> properties = new HashMap<>();

    public UserProperties putEmail(String email) {
        properties.put("email", email);
        return this;
    }

    public UserProperties putName(String name) {
        properties.put("name", name);
        return this;
    }
}
