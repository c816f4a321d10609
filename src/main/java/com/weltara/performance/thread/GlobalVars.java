package com.weltara.performance.thread;

/**
 * Reused arrays that spare an allocation per call.
 */
public class GlobalVars {
    /** One pid for ActivityManager.getProcessMemoryInfo. */
    public static final int[] arrInt1 = new int[1];
}
