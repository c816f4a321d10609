/*
 * A single-method listener handed a source string and a token string.
 */
package com.privotix.unityplugin;

public interface IFirebaseTokenRefreshedCallback {
    void onNotify(String from, String token);
}
