/*
 * Callback that receives permission request results, kept in ActivityEventListener's list.
 */
package com.weltara.sdk.activityEvents;

public interface IOnRequestPermissionsResult {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
