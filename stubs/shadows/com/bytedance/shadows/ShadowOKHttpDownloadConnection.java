// Stands in for the native downloader engine behind OKHttpDownloadConnection: it hands out
// JavaBuffers, collects the bytes each onRead delivers and records success or failure, per
// cppConn, so tests can read them. onRead hands the same buffer back for the next read, or null
// (stop) once maxReads reads were taken on that connection.
package com.bytedance.shadows;

import com.bytedance.hades.downloader.impl.okhttp.JavaBuffer;
import com.bytedance.hades.downloader.impl.okhttp.OKHttpDownloadConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = OKHttpDownloadConnection.class, isInAndroidSdk = false)
public class ShadowOKHttpDownloadConnection {
    /** Size of each buffer handed out. */
    public static int bufferSize = 8192;
    /** Reads a connection may take; the read that reaches it is answered with null. */
    public static int maxReads = Integer.MAX_VALUE;

    private static final Map<Long, JavaBuffer> sBuffers = new ConcurrentHashMap<>();
    private static final Map<Long, Result> sResults = new ConcurrentHashMap<>();
    private static final AtomicLong sNextPtr = new AtomicLong();

    /** What one native connection was given. */
    public static final class Result {
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
        private final CountDownLatch mEnded = new CountDownLatch(1);
        /** Buffers handed out and not yet handed back (onRead's null or recycleBuffer). */
        public final AtomicInteger buffersHeld = new AtomicInteger();
        public volatile int reads;
        public volatile boolean succeeded;
        public volatile Integer failureCode;
        public volatile String failureMessage;

        public synchronized byte[] received() {
            return mReceived.toByteArray();
        }

        /** Waits until onSucceeded or onFailed; false on timeout. */
        public boolean awaitEnd(long millis) throws InterruptedException {
            return mEnded.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    public static Result result(long cppConn) {
        return sResults.computeIfAbsent(cppConn, k -> new Result());
    }

    @Implementation
    protected static long createBuffer(JavaBuffer buffer, byte[] bytes, int size) {
        long ptr = sNextPtr.incrementAndGet();
        sBuffers.put(ptr, buffer);
        return ptr;
    }

    @Implementation
    protected JavaBuffer obtainBuffer(long cppConn) {
        result(cppConn).buffersHeld.incrementAndGet();
        return new JavaBuffer(bufferSize);
    }

    @Implementation
    protected JavaBuffer onRead(long cppConn, long nativePtr, int readBytes) {
        Result result = result(cppConn);
        JavaBuffer buffer = sBuffers.get(nativePtr);
        synchronized (result) {
            result.mReceived.write(buffer.data, 0, readBytes);
        }
        if (++result.reads >= maxReads) {
            result.buffersHeld.decrementAndGet();
            return null;
        }
        return buffer;
    }

    @Implementation
    protected void recycleBuffer(long cppConn, long nativePtr) {
        result(cppConn).buffersHeld.decrementAndGet();
    }

    @Implementation
    protected void onFailed(long cppConn, int code, String message) {
        Result result = result(cppConn);
        result.failureCode = code;
        result.failureMessage = message;
        result.mEnded.countDown();
    }

    @Implementation
    protected void onSucceeded(long cppConn) {
        Result result = result(cppConn);
        result.succeeded = true;
        result.mEnded.countDown();
    }

    public static void reset() {
        bufferSize = 8192;
        maxReads = Integer.MAX_VALUE;
        sBuffers.clear();
        sResults.clear();
    }
}
