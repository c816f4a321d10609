/*
 * Declares one native method; the library that provides it must be loaded before the first call.
 */
package com.privotix.unityplugin;

public class NativeUtility {
    /**
     * Calls the engine's function pointer with two arguments (the Wi-Fi and cellular handles).
     */
    public static native void invokeFunctionPointerLongLong(long functionPointer, long arg1, long arg2);
}
