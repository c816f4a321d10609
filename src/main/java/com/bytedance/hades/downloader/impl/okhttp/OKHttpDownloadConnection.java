/*
 * Connects a native download connection, identified by a long handle, to an OkHttp-based HTTP
 * connection in Java. connectImpl opens the request, submits LoopAndRead to the shared IO executor
 * and returns the response code. LoopAndRead fills buffers obtained from native code, hands each
 * back through onRead, and reports the outcome through the native callbacks. close and release can
 * run on another thread: they share the volatile mClosed and mStatus fields, and release waits on
 * this object's monitor until the reader publishes its final status. doGet performs a one-shot GET
 * and returns the response text, or on any throwable a JSON object carrying an error code and the
 * message.
 */
package com.bytedance.hades.downloader.impl.okhttp;

import android.os.Process;
import android.util.Log;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;

import g.hades.downloader.ErrorCodes;
import g.hades.downloader.HttpConnection;
import g.hades.downloader.IOUtils;
import g.hades.downloader.OkHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class OKHttpDownloadConnection {
    public enum Status {
        IDLE,
        CONNECTING,
        CONNECTED,
        FAILED,
        SUCCEED,
        CANCELED,
    }

    private static final String TAG = "Hades-J-OKCon";

    private final HttpConnection mRealConnection;
    /**
     * Opaque handle of the native peer, passed unchanged to every native callback.
     */
    private final long mCppConn;
    /**
     * Volatile because close runs on a different thread than the reader loop, which polls this
     * flag between reads.
     */
    private volatile boolean mClosed = false;
    private volatile Status mStatus = Status.IDLE;
    /**
     * Set when the read task is submitted, and cleared when that task finishes or when close
     * cancels it.
     */
    private Future<?> mFuture = null;

    public OKHttpDownloadConnection(long cppConn) {
        mCppConn = cppConn;
        mRealConnection = new OkHttpConnection();
    }

    /**
     * Returns the HTTP response code. It returns 0 when the connection was closed during connect,
     * or when connecting threw; in the second case onFailed has already been reported to native
     * code.
     */
    private int connectImpl(String url, String requestPropertyJsonStr, String httpMethod) {
        int responseCode = 0;
        try {
            mStatus = Status.CONNECTING;
            JSONObject requestProperty = new JSONObject(requestPropertyJsonStr);
            mRealConnection.connect(url, requestProperty, httpMethod);
            // Checked again after the blocking connect because close may have run in the meantime.
            // Returning here starts no reader and reports no failure.
            if (mClosed) {
                Log.i(TAG, "connectImpl: closed1");
                mStatus = Status.CANCELED;
                return 0;
            }
            mStatus = Status.CONNECTING;
            if (mClosed) {
                Log.i(TAG, "connectImpl: closed2");
                mStatus = Status.CANCELED;
                return 0;
            }
            // Reading runs on the IO executor, so this method returns to its caller as soon as the
            // response code is known.
            mFuture = DownloadComponentManager.getIOThreadExecutor().submit(new Runnable() {
                @Override public void run() {
                    DownloadSetting instance = DownloadSetting.getInstance();
                    instance.optInt("thread_core", 0);
                    // A nonzero thread_priority setting is applied to the pooled worker thread
                    // before reading starts.
                    int threadPriority = instance.optInt("thread_priority", 0);
                    if (threadPriority != 0) {
                        Log.i(TAG, "LoopAndRead: setThreadPriority: " + threadPriority);
                        Process.setThreadPriority(threadPriority);
                    }

                    LoopAndRead();
                    mFuture = null;
                }
            });

            responseCode = getResponseCode();
        } catch (Throwable e) {
            // A throwable after close counts as cancellation, so no error reaches native code.
            if (mClosed) {
                mStatus = Status.CANCELED;
                return 0;
            }
            int code;
            if (e instanceof IOException) {
                code = ErrorCodes.fromIOException((IOException) e);
            } else {
                // All throwables that are not IOExceptions share this one fallback code.
                code = -509999;
            }
            Log.e(TAG, "connect ex: code = " + code + ", e = " + e);
            onFailed(mCppConn, code, "connectImpl: " + e);
            mStatus = Status.FAILED;
        }
        return responseCode;
    }

    private int getResponseCode() {
        return mRealConnection.getResponseCode();
    }

    private String getResponseHeaderFieldImpl(String key) {
        return mRealConnection.getResponseHeaderField(key);
    }

    /**
     * Runs on the IO executor. It reports success, reports failure, or stays silent on
     * cancellation. In every case the finally block releases the stream, the held buffer and the
     * connection.
     */
    private void LoopAndRead() {
        {
            boolean needReturn = false;
            // Testing mClosed and setting CONNECTED under the monitor pairs with release. Either
            // release sees CONNECTED and waits, or this code sees the closed flag and returns.
            synchronized (this) {
                if (mClosed) {
                    needReturn = true;
                    mStatus = Status.CANCELED;
                } else {
                    mStatus = Status.CONNECTED;
                }
            }
            if (needReturn) {
                return;
            }
        }
        InputStream inputStream = null;
        // Local copy of the final status. It is published to mStatus only in finally, so release
        // wakes after cleanup is done.
        Status status = mStatus;
        JavaBuffer buffer = null;
        try {
            inputStream = mRealConnection.getInputStream();
            buffer = obtainBuffer(mCppConn);
            int readRet = 0;
            // Fill each native buffer completely before handing it over, until end of stream
            readLoop:
            while (buffer != null) {
                int bufSize = buffer.data.length;
                int readBytes = 0;
                while (!mClosed) {
                    // Example: with bufSize 8192 and reads of 3000, 3000 and 2192 bytes, remain
                    // reaches 0 and the full buffer goes to onRead.
                    int remain = bufSize - readBytes;
                    if (remain > 0) {
                        readRet = inputStream.read(buffer.data, readBytes, remain);
                        if (readRet != -1) {
                            readBytes += readRet;
                            continue;
                        }
                    }
                    // A full buffer, or a partial one at end of stream, is passed to native code,
                    // which returns the next buffer to fill. A null return ends the outer loop
                    // with an error.
                    if (readBytes > 0) {
                        buffer = onRead(mCppConn, buffer.nativePtr, readBytes);
                    }
                    // After a full buffer, readRet still holds the last positive count. Only a
                    // read that returned -1 leads to success, so a buffer filled exactly at the
                    // end of data needs one more round.
                    if (readRet == -1) {
                        status = Status.SUCCEED;
                        onSucceeded(mCppConn);
                        return;
                    } else {
                        continue readLoop;
                    }
                }
                // Reached only when mClosed is set while filling a buffer; the catch block then
                // records cancellation.
                throw new Exception("okhttp close when read");
            }
            throw new Exception("buffer is null");
        } catch (Throwable e) {
            if (mClosed) {
                status = Status.CANCELED;
            } else {
                status = Status.FAILED;
                int code;
                if (e instanceof IOException) {
                    code = ErrorCodes.fromIOException((IOException) e);
                } else {
                    code = -509999;
                }
                onFailed(mCppConn, code, "LoopAndRead failed, " + e);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
            // buffer is the one native code returned last and has not consumed, so it goes back
            // through recycleBuffer.
            if (buffer != null) {
                recycleBuffer(mCppConn, buffer.nativePtr);
            }
            mRealConnection.release();
            // The status is set before notifyAll, so a release blocked in wait sees the final
            // state when it wakes.
            synchronized (this) {
                mStatus = status;
                if (mClosed) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Closes, and if the reader is running, blocks until LoopAndRead signals from its finally
     * block. An interrupt ends the wait early.
     */
    private void release() {
        synchronized (this) {
            close();
            if (mStatus == Status.CONNECTED) {
                try {
                    Log.d(TAG, "java close wait1");
                    wait();
                    Log.d(TAG, "java close wait2");
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    private void close() {
        // Calls after the first do nothing.
        if (mClosed) {
            return;
        }
        mClosed = true;
        // cancel() is called only while connecting. Once reading, cancel(true) interrupts the
        // reader task instead.
        if (mStatus == Status.CONNECTING) {
            try {
                mRealConnection.cancel();
            } catch (Throwable ignored) {
            }
        }
        // Read into a local because the reader task also clears mFuture when it completes.
        Future<?> future = mFuture;
        if (future != null) {
            mFuture = null;
            try {
                future.cancel(true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Creates a JavaBuffer of the given size and returns only its nativePtr.
     */
    private static long createJavaBuffer(int size) {
        return new JavaBuffer(size).nativePtr;
    }

    private native JavaBuffer obtainBuffer(long cppConn);
    private native JavaBuffer onRead(long cppConn, long nativePtr, int readBytes);
    private native void recycleBuffer(long cppConn, long nativePtr);
    private native void onFailed(long cppConn, int code, String str);
    private native void onSucceeded(long cppConn);
    public static native long createBuffer(JavaBuffer buffer, byte[] bytes, int i);
    public static String doGet(String url, String requestPropertyJsonStr) {
        String responseJsonStr;
        try {
            JSONObject requestProperty = new JSONObject(requestPropertyJsonStr);
            responseJsonStr = OkHttpConnection.get(url, requestProperty).toString();
        } catch (Throwable e) {
            Log.e(TAG, "doGet, e = " + e);
            int code;
            if (e instanceof IOException) {
                code = ErrorCodes.fromIOException((IOException) e);
            } else {
                code = -509999;
            }
            // The exception text is escaped with JSONObject.quote so the error response stays
            // valid JSON.
            responseJsonStr = "{\"code\":" + code + ", \"response\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        return responseJsonStr;
    }
}
