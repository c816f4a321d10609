package g.hades.downloader;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP connection of the downloader.
 */
public interface j {
    /**
     * Connects to url with the request headers in requestProperty and the given method.
     */
    void a(String url, JSONObject requestProperty, String method) throws IOException;

    /**
     * The response code, 0 before a response.
     */
    int a();

    /**
     * A response header, null when absent or before a response.
     */
    String a(String name);

    /**
     * Releases the connection.
     */
    void b();

    /**
     * The response body.
     */
    InputStream c() throws IOException;

    /**
     * Cancels a connect in progress.
     */
    void d();
}
