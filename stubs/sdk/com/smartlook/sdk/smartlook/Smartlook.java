// Stands in for the Smartlook session-recording SDK (com.smartlook.sdk.smartlook), which no
// registry serves here: it keeps the key, the user and the recording state it is given, and
// records and sends nothing.
package com.smartlook.sdk.smartlook;

import com.smartlook.sdk.smartlook.analytics.identify.UserProperties;

public final class Smartlook {
    private static String apiKey;
    private static String userIdentifier;
    private static UserProperties userProperties = new UserProperties();
    private static boolean recording;

    private Smartlook() {
    }

    public static synchronized void setup(String key) {
        apiKey = key;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserProperties(UserProperties properties) {
        userProperties = properties;
    }

    /** Recording needs setup first, as in the SDK. */
    public static synchronized void startRecording() {
        if (apiKey != null) recording = true;
    }

    public static synchronized void stopRecording() {
        recording = false;
    }

    public static synchronized boolean isRecording() {
        return recording;
    }

    /** Starts a new session; with resetUser the user identifier and properties are dropped. */
    public static synchronized void resetSession(boolean resetUser) {
        if (resetUser) {
            userIdentifier = null;
            userProperties = new UserProperties();
        }
    }
}
