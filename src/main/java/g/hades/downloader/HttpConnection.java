package g.hades.downloader;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP connection of the downloader.
 */
public interface HttpConnection {
    /**
     * Connects to url with the request headers in requestProperty and the given method.
     */
    void connect(String url, JSONObject requestProperty, String method) throws IOException;

    /**
     * The response code, 0 before a response.
     */
    int getResponseCode();

    /**
     * A response header, null when absent or before a response.
     */
    String getResponseHeaderField(String name);

    /**
     * Releases the connection.
     */
    void release();

    /**
     * The response body.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Cancels a connect in progress.
     */
    void cancel();
}
