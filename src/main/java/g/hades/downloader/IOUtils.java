/*
 * Holds one close helper that swallows every Throwable, for cleanup paths where a failing close
 * must not replace the outcome already reached.
 */
package g.hades.downloader;

import java.io.Closeable;

public class IOUtils {
    /**
     * Closes quietly; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
