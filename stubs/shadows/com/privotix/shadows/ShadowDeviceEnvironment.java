// Stands in for the native engine behind DeviceEnvironment.NativeGetCPUArchitecture: answers from
// the JVM's os.arch with the codes DynamicSOLoader uses (1 x86, 2 armv7, 3 arm64, 0 unknown; no
// code exists for x86_64). A test may set architecture to answer a fixed code instead.
package com.privotix.shadows;

import com.privotix.unityplugin.DeviceEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(value = DeviceEnvironment.class, isInAndroidSdk = false)
public class ShadowDeviceEnvironment {
    /** When set, the code NativeGetCPUArchitecture answers. */
    public static Integer architecture;

    @Implementation
    protected static int NativeGetCPUArchitecture() {
        if (architecture != null) {
            return architecture;
        }
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return 3;
        }
        if (arch.startsWith("arm")) {
            return 2;
        }
        if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return 1;
        }
        return 0;
    }

    public static void reset() {
        architecture = null;
    }
}
