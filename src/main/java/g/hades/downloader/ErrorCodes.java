/*
 * Turns an IOException into a fixed negative code by testing its class in order, so the first
 * match wins. Anything unmatched falls through to -500000.
 */
package g.hades.downloader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Maps an IOException to the downloader's negative error code (-509999 is used by the callers for
 * errors that are not IOExceptions).
 */
public class ErrorCodes {
    /**
     * Codes count down from -500000, one per kind. A new kind needs an unused value and a branch
     * placed before any class it extends.
     */
    private static final int ERROR_IO = -500000;
    private static final int ERROR_UNKNOWN_HOST = -500001;
    private static final int ERROR_CONNECT = -500002;
    private static final int ERROR_NO_ROUTE = -500003;
    private static final int ERROR_TIMEOUT = -500004;
    private static final int ERROR_INTERRUPTED = -500005;
    private static final int ERROR_SSL = -500006;
    private static final int ERROR_PROTOCOL = -500007;
    private static final int ERROR_SOCKET = -500008;

    public static int fromIOException(IOException e) {
        // subclasses come before the classes they extend
        if (e instanceof UnknownHostException) {
            return ERROR_UNKNOWN_HOST;
        } else if (e instanceof ConnectException) {
            return ERROR_CONNECT;
        } else if (e instanceof NoRouteToHostException) {
            return ERROR_NO_ROUTE;
        } else if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        } else if (e instanceof InterruptedIOException) {
            return ERROR_INTERRUPTED;
        } else if (e instanceof SSLException) {
            return ERROR_SSL;
        } else if (e instanceof ProtocolException) {
            return ERROR_PROTOCOL;
        } else if (e instanceof SocketException) {
            return ERROR_SOCKET;
        }
        return ERROR_IO;
    }
}
