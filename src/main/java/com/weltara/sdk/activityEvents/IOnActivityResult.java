/*
 * Callback that receives an activity's result, as registered with ActivityEventListener.
 */
package com.weltara.sdk.activityEvents;

import android.content.Intent;

public interface IOnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
