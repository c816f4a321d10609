// Stands in for the native engine behind NativeUtility: instead of calling the function pointer,
// it records each call (fn, a, b) so tests can read and clear them.
package com.privotix.shadows;

import com.privotix.unityplugin.NativeUtility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(value = NativeUtility.class, isInAndroidSdk = false)
public class ShadowNativeUtility {
    /** Each call as {fn, a, b}, oldest first; tests clear it. */
    public static final List<long[]> calls = Collections.synchronizedList(new ArrayList<long[]>());

    @Implementation
    protected static void invokeFunctionPointerLongLong(long fn, long a, long b) {
        calls.add(new long[] {fn, a, b});
    }
}
