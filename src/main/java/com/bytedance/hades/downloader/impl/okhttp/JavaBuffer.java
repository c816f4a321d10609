/*
 * Allocates a byte array of the given size and registers it, together with this object, through
 * OKHttpDownloadConnection.createBuffer, keeping the handle that call returns.
 */
package com.bytedance.hades.downloader.impl.okhttp;

/**
 * A byte buffer that the native downloader fills from; nativePtr is the engine's handle for it.
 */
public class JavaBuffer {
    public final byte[] data;
    public final long nativePtr;

    public JavaBuffer(int size) {
        data = new byte[size];
        nativePtr = OKHttpDownloadConnection.createBuffer(this, data, size);
    }
}
