// Stands in for the Smartlook session-recording SDK (com.smartlook.sdk.smartlook), which no
// registry serves here: it keeps the key, the user and the recording state it is given, and
// records and sends nothing.
package com.smartlook.sdk.smartlook;

import com.smartlook.sdk.smartlook.analytics.identify.UserProperties;
import java.util.UUID;

public final class Smartlook {
    private static String apiKey;
    private static String userIdentifier;
    private static UserProperties userProperties = new UserProperties();
    private static boolean recording;
    private static String sessionId = UUID.randomUUID().toString();

    private Smartlook() {
    }

    public static synchronized void setup(String key) {
        apiKey = key;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized void setUserProperties(UserProperties properties) {
        userProperties = properties;
    }

    public static synchronized UserProperties getUserProperties() {
        return userProperties;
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

    /** Starts a new session; with resetUser the user identifier and properties are dropped too. */
    public static synchronized void resetSession(boolean resetUser) {
        sessionId = UUID.randomUUID().toString();
        if (resetUser) {
            userIdentifier = null;
            userProperties = new UserProperties();
        }
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }
}
