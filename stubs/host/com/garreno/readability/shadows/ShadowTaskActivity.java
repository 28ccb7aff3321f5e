// Stand-in for the system's task bookkeeping behind Activity.finishAffinity, which Robolectric does not keep: its
// ShadowActivity.finishAffinity finishes the calling activity only, as finish() does.
package com.garreno.readability.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity shadow that also notes a call of finishAffinity, so that the start's screen stack
 * (AppDriver) finishes the activities below this one in the task, as a device does.
 */
@Implements(Activity.class)
public class ShadowTaskActivity extends ShadowActivity {
    private boolean affinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        affinityFinished = true;
        super.finishAffinity();
    }

    /** Whether the activity called finishAffinity. */
    public boolean isAffinityFinished() {
        return affinityFinished;
    }
}
