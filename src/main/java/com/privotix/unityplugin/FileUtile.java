/*
 * Gives the Unity side access to APK assets through a shared static AssetManager. SetAssetManager
 * must be called before IsFileExist, ReadFile, ListAllFiles or UnzipResToFolder can do any work.
 * Without it they return false or null, return at once, or signal completion at once.
 * UnzipResToFolder shows a spinner on the calling activity and extracts a zip asset into a folder
 * on a background thread. It then dismisses the spinner on the main looper and calls back into
 * Unity. DeleteFolder hands the directory to DirectoryUtil and only logs failures.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weltara.sdk.Utile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile {
    private static AssetManager mAssetManager;
    /**
     * Shared by all unzip calls. A call creates the dialog only when none is showing, and
     * whichever handler fires first dismisses and clears it.
     */
    private static ProgressDialog mProgressDialog;
    private static final String TAG = "MobaGame-FileUtile";

    public static void UnzipResToFolder(Activity activity, final String filePath, final String desFolder, final String UnityGameObjectName, final String UnityFunctionName) {
        if (mProgressDialog==null)
        {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        // Each call's thread reports to its own handler, so its own Unity callback is called.
        final Handler handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
            }
        };

        new Thread() {
            @Override
            public void run() {

                try {
                    // Lowers the worker thread's priority so extraction competes less with the UI.
                    // A failure to set the priority is ignored, and extraction continues at normal
                    // priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable th) {
                }
                if (mAssetManager == null) 
                {
                    Log.e("Native","mAssetManager is nil");
                    handler.sendEmptyMessage(1);

                    return;
                }
                try (InputStream inputStream = mAssetManager.open(filePath)) {

                    if (inputStream == null)
                    {
                        Log.e("Native","Cant open "+filePath);

                        handler.sendEmptyMessage(2);

                        return;
                    }

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
                    ZipEntry zipEntry = null;

                    zipEntry = zipInputStream.getNextEntry();
                    int numRead = 0;

                    byte[] buf = new byte[1024 * 4];

                    while ((zipEntry != null)) {
                        String strEntry = zipEntry.getName();
                        // Entry names are joined onto desFolder as given, so an entry named
                        // a/b.txt lands at desFolder/a/b.txt.
                        String filename = desFolder + File.separator + strEntry;

                        File file = new File(filename);

                        // if it's a directory, just create it and move on to the next entry
                        if (strEntry.endsWith("/")) {
                            file.mkdirs();
                            zipEntry = zipInputStream.getNextEntry();
                            continue;
                        }

                        // Creates parent folders for files whose directory entry comes later in
                        // the archive or is absent from it.
                        File tmpFileDec = file.getParentFile();

                        if (tmpFileDec != null) {
                            tmpFileDec.mkdirs();
                        }

                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            // Reading from the ZipInputStream returns -1 at the end of the current
                            // entry, not the whole archive. So each file receives only its own
                            // bytes, copied through the 4 KB buffer.
                            while ((numRead = zipInputStream.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, numRead);
                            }

                            fileOutputStream.flush();
                        }

                        zipEntry = zipInputStream.getNextEntry();
                    }
                    bufferedInputStream.close();
                    zipInputStream.closeEntry();
                    zipInputStream.close();

                    handler.sendEmptyMessage(0);
                } catch (Throwable ex) {

                    Log.v("AssetsHandler.unZip EX", ex.toString());

                    // Any I/O or zip error ends here with code 3, including the exception open
                    // throws for a missing asset. The try-with-resources block still closes the
                    // asset stream.
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    public static void SetAssetManager(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    static AssetManager GetAssetManager() {
        return mAssetManager;
    }

    /**
     * Reports true only when the asset opens and available() is above zero. An asset that exists
     * but is empty, or whose size cannot be read, counts as missing. Open failures are swallowed
     * and leave is null.
     */
    public static boolean IsFileExist(String path) {
        if (mAssetManager == null) {
            return false;
        }

        InputStream is = null;
        try {
            is = mAssetManager.open(path);

            if (is == null) {
                return false;
            }
        } catch (Throwable e) {
        }

        boolean result = false;

        if (is != null) {
            try {
                int size = is.available();

                result = size > 0;
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "IsFileExist, available Throwable: " + e.toString());
                }
            }

            try {
                is.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "IsFileExist, close Throwable: " + e.toString());
                }
            }
        }

        return result;
    }

    public static void ListAllFiles(String path) {
        if (mAssetManager == null) {
            return;
        }

        try {
            String[] filePathes = mAssetManager.list(path);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ListAllFiles, Throwable: " + e.toString());
            }
        }

    }

    /**
     * Reads available() bytes in one readFully call. Returns null when there is no AssetManager,
     * when the asset cannot be opened, or when its reported size is zero. Whenever a stream was
     * opened, it is closed before returning.
     */
    public static byte[] ReadFile(String path) {
        if (mAssetManager == null) {
            return null;
        }

        InputStream is = null;
        try {
            is = mAssetManager.open(path);

            if (is == null) {
                return null;
            }
        } catch (Throwable e) {
        }

        byte[] result = null;

        if (is != null) {
            int size = 0;

            try {
                size = is.available();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "ReadFile, available Throwable: " + e.toString());
                }
            }

            if (size > 0) {
                try {
                    result = new byte[size];
                    new DataInputStream(is).readFully(result);
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "ReadFile, read Throwable: " + e.toString());
                    }
                }
            }

            try {
                is.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "ReadFile, close Throwable: " + e.toString());
                }
            }
        }

        return result;
    }


    /**
     * Errors from DirectoryUtil, including the exception for a null path, are logged in debug
     * builds and not rethrown.
     */
    public static void DeleteFolder(String dir) {
        try {
            File toBeDeleted = new File(dir);

            DirectoryUtil.DeleteDirectory(toBeDeleted);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "DeleteFolder, Throwable: " + e.toString());
            }
        }
    }
}
