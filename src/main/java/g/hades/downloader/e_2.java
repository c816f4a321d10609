package g.hades.downloader;

import java.io.Closeable;

public class e_2 {
    /**
     * Closes quietly; null is ignored.
     */
    public static void a(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
