/*
 * Exercises OKHttpDownloadConnection against a local HttpServer, calling its non-public methods by
 * reflection. Each connection's outcome is read from ShadowOKHttpDownloadConnection by the id
 * given to the constructor. /body serves a fixed payload and records the method and X-Net header
 * it saw. /slow dribbles small chunks so that a read is still running when a test releases. The
 * shadow's static settings are reset in tearDown, so each test starts from the defaults.
 */
package com.bytedance.hades.downloader.impl.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.shadows.ShadowOKHttpDownloadConnection;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NetDownloadConnectionTest {
    /**
     * "0123456789" repeated 2000 times is 20000 ASCII bytes, more than one 8192-byte read.
     */
    private static final byte[] BODY = "0123456789".repeat(2000).getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private String base;
    /**
     * Written on a server pool thread and read on the test thread, hence volatile.
     */
    private volatile String seen;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; base records the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/body", ex -> {
            seen = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Net");
            ex.getResponseHeaders().add("ETag", "v1");
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            // A length of 0 makes HttpServer use chunked encoding, so the client cannot know the
            // end in advance.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // 500 chunks at 20 ms each take about ten seconds, far longer than any test waits.
                for (int i = 0; i < 500; i++) {
                    out.write(BODY, 0, 16);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ShadowOKHttpDownloadConnection.reset();
    }

    /**
     * Takes the first declared method with this name and argument count, so two overloads with the
     * same arity cannot be told apart.
     */
    private static Object call(Object conn, String name, Object... args) throws Exception {
        for (Method m : OKHttpDownloadConnection.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(conn, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Binding and then closing a socket yields a port that was just free, so a connect to it is
     * normally refused.
     */
    private static String closedPortUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    @Test
    public void bodyArrivesThroughOnReadAndEndsInOnSucceeded() throws Exception {
        OKHttpDownloadConnection conn = new OKHttpDownloadConnection(1);
        // connectImpl answers the response code. The JSON of request properties reaches the server
        // as headers, which seen confirms below.
        assertEquals(200, call(conn, "connectImpl", base + "/body", "{\"X-Net\":\"h5\"}", "POST"));
        ShadowOKHttpDownloadConnection.Result result = ShadowOKHttpDownloadConnection.result(1);
        assertTrue(result.awaitEnd(5000));
        // the engine may ask after the (fast) read has ended
        assertEquals(200, call(conn, "getResponseCode"));
        assertEquals("v1", call(conn, "getResponseHeaderFieldImpl", "ETag"));
        call(conn, "release");
        assertTrue(result.succeeded);
        assertArrayEquals(BODY, result.received());
        // buffersHeld back at 0 means every buffer the shadow lent out was returned.
        assertEquals(0, result.buffersHeld.get());
        assertEquals("POST h5", seen);
    }

    @Test
    public void closedPortAndEngineWithoutBuffersEndInOnFailed() throws Exception {
        OKHttpDownloadConnection refused = new OKHttpDownloadConnection(2);
        // A refused connect answers 0 and reports -500002, the code ErrorCodes gives
        // ConnectException, as the failure code.
        assertEquals(0, call(refused, "connectImpl", closedPortUrl(), "{}", "GET"));
        assertEquals(Integer.valueOf(-500002), ShadowOKHttpDownloadConnection.result(2).failureCode);

        // With one read allowed, the transfer stops after the first 8192-byte buffer. It then
        // fails with -509999, the code for errors that are not IOExceptions.
        ShadowOKHttpDownloadConnection.maxReads = 1;
        OKHttpDownloadConnection stopped = new OKHttpDownloadConnection(3);
        call(stopped, "connectImpl", base + "/body", "{}", "GET");
        ShadowOKHttpDownloadConnection.Result result = ShadowOKHttpDownloadConnection.result(3);
        assertTrue(result.awaitEnd(5000));
        assertEquals(Integer.valueOf(-509999), result.failureCode);
        assertEquals(8192, result.received().length);
    }

    @Test
    public void releaseDuringAReadEndsCanceled() throws Exception {
        // 16-byte buffers match the /slow chunk size, so each chunk is one read.
        ShadowOKHttpDownloadConnection.bufferSize = 16;
        OKHttpDownloadConnection conn = new OKHttpDownloadConnection(4);
        assertEquals(200, call(conn, "connectImpl", base + "/slow", "{}", "GET"));
        ShadowOKHttpDownloadConnection.Result result = ShadowOKHttpDownloadConnection.result(4);
        // Polls up to 250 times 20 ms, about five seconds, until two reads have arrived, so
        // release lands in the middle of the transfer.
        for (int i = 0; i < 250 && result.reads < 2; i++) {
            Thread.sleep(20);
        }
        call(conn, "release");
        Field status = OKHttpDownloadConnection.class.getDeclaredField("mStatus");
        status.setAccessible(true);
        // mStatus is private, so it is read by reflection. A release during reading ends CANCELED,
        // and neither success nor a failure code is reported.
        assertEquals(OKHttpDownloadConnection.Status.CANCELED, status.get(conn));
        assertTrue(result.reads >= 2);
        assertFalse(result.succeeded);
        assertNull(result.failureCode);
        assertEquals(0, result.buffersHeld.get());
    }

    @Test
    public void doGetAnswersCodeAndResponseOrItsErrorForm() throws Exception {
        // doGet answers a JSON string holding code and response. On failure it answers the error
        // code and the exception text instead of throwing, as the closed-port call shows.
        JSONObject ok = new JSONObject(OKHttpDownloadConnection.doGet(base + "/body", "{\"X-Net\":\"g\"}"));
        assertEquals(200, ok.getInt("code"));
        assertEquals(new String(BODY, StandardCharsets.US_ASCII), ok.getString("response"));
        assertEquals("GET g", seen);
        JSONObject failed = new JSONObject(OKHttpDownloadConnection.doGet(closedPortUrl(), "{}"));
        assertEquals(-500002, failed.getInt("code"));
        assertTrue(failed.getString("response").startsWith("java.net.ConnectException"));
    }
}
