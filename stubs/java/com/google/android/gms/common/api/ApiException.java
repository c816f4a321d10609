// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: the failure
// the Google stand-ins here end their tasks with; the message starts with the status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
