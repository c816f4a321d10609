/*
 * Overrides startActivityIfNeeded for every Activity in tests that install this shadow. The intent
 * goes to the real activity's startActivity, the request code is dropped, and true is always
 * returned.
 */
package com.privotix.shadows;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test host: Robolectric does not record startActivityIfNeeded, the launcher's way to the splash,
 * so it is recorded here as a start.
 */
@Implements(Activity.class)
public class ShadowStartActivityIfNeeded extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activity.startActivity(intent);
        return true;
    }
}
