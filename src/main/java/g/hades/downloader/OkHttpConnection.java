/*
 * Implements HttpConnection with one shared OkHttpClient. connect builds and synchronously
 * executes a request, storing the Call and the Response in volatile fields that the getters,
 * release and cancel may read from other threads. Each reader copies the field to a local first,
 * so its null check and its use see the same object. The static get wraps one connect, read and
 * release cycle into a JSON result.
 */
package g.hades.downloader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HttpConnection over OkHttp.
 */
public class OkHttpConnection implements HttpConnection {
    /**
     * Shared by every connection, so all requests go through one client's connection pool.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private volatile Call mCall = null;
    private volatile Response mResponse = null;

    @Override
    public void connect(String url, JSONObject requestProperty, String method) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        // Each JSON key becomes a header; optString turns non-text values into text, so 5 is sent
        // as "5".
        Iterator<String> keys = requestProperty.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.addHeader(key, requestProperty.optString(key));
        }
        // OkHttp wants a body for these methods; the downloader sends none
        boolean needsBody = "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
        // Other methods get a null body, since OkHttp rejects a body on GET.
        builder.method(method, needsBody ? RequestBody.create(new byte[0]) : null);

        mCall = sClient.newCall(builder.build());
        // execute blocks until the response headers arrive. mCall is stored before that, so cancel
        // on another thread can abort the wait.
        mResponse = mCall.execute();
    }

    @Override
    public int getResponseCode() {
        Response response = mResponse;
        return response == null ? 0 : response.code();
    }

    @Override
    public String getResponseHeaderField(String name) {
        Response response = mResponse;
        return response == null ? null : response.header(name);
    }

    @Override
    public void release() {
        // Closed but kept: the engine may ask for the code and headers after the read has ended.
        Response response = mResponse;
        IOUtils.closeQuietly(response);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Response response = mResponse;
        ResponseBody body = response == null ? null : response.body();
        if (body == null) {
            throw new IOException("no response body");
        }
        return body.byteStream();
    }

    @Override
    public void cancel() {
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * GETs url and answers {"code": response code, "response": body text}. Failures are thrown.
     */
    public static JSONObject get(String url, JSONObject requestProperty) throws IOException, JSONException {
        OkHttpConnection connection = new OkHttpConnection();
        try {
            connection.connect(url, requestProperty, "GET");
            JSONObject result = new JSONObject();
            result.put("code", connection.getResponseCode());
            // The whole body is read into a string before finally releases the response.
            result.put("response", connection.mResponse.body().string());
            return result;
        } finally {
            connection.release();
        }
    }
}
