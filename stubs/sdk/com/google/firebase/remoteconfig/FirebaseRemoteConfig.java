// Stands in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry
// serves here. There is no Firebase project behind it: fetch takes the template published in this
// process (publishTemplate, as the Firebase console would; empty unless set), activate makes the
// fetched values current, and a getter answers the current value, else the default, else the
// static default ("").
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> template = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Publishes the values that the next fetch gets, as the Firebase console would. */
    public static void publishTemplate(Map<String, String> values) {
        synchronized (template) {
            template.clear();
            template.putAll(values);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) this.defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    /**
     * The interval is ignored: every call copies the template, whereas the real client may reuse a
     * fetch younger than the interval.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (template) {
            fetched = new HashMap<>(template);
        }
        return Tasks.forResult(null);
    }

    /** True when the fetched values differ from the current ones. */
    public synchronized Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active = new HashMap<>(fetched);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }
}
