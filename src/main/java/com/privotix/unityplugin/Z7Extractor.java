/*
 * SevenZFile reads from a file, not a stream. StartExtract therefore first copies the asset to a
 * temporary file on a new thread, then runs JavaExtractFile into DeviceEnvironment's persistent
 * assets folder, turning each callback into a Handler message with the MSG_ codes. JavaExtractFile
 * counts the entries in one pass, then streams each entry in archive order, reports it after
 * writing, and ends with exactly one of onError or onSucceed.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.os.Handler;

import com.weltara.sdk.flog.FLog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts 7z archives. StartExtract reports its steps to a Handler (see ExtractProgressHandler);
 * JavaExtractFile reports them to an IExtractCallback on the calling thread.
 */
public class Z7Extractor {
    private static final String TAG = "Z7Extractor";

    /**
     * These codes must match the cases in ExtractProgressHandler.
     */
    static final int MSG_START = 1;
    static final int MSG_FILE_NUM = 2;
    static final int MSG_PROGRESS = 3;
    static final int MSG_SUCCEED = 4;
    static final int MSG_ERROR = 5;

    /**
     * Sent as arg1 of MSG_ERROR: ERROR_IO for an IOException, ERROR_UNKNOWN for any other
     * Throwable.
     */
    private static final int ERROR_IO = 1;
    private static final int ERROR_UNKNOWN = 2;

    /**
     * The output folder is read on the calling thread; the asset copy and the extraction run on a
     * background thread, and the temporary copy is removed at the end.
     */
    public static void StartExtract(final Handler handler, final String assetName) {
        final String outDir = DeviceEnvironment.GetPersistentAssetsDataPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File archive = null;
                try {
                    archive = CopyAssetToTempFile(assetName);
                } catch (Throwable ex) {
                    FLog.e(TAG, "StartExtract, copy " + assetName + ", Throwable: " + ex);
                    // Any copy failure is reported as ERROR_IO, and no MSG_START is sent first, so
                    // the handler sees only the error.
                    handler.obtainMessage(MSG_ERROR, ERROR_IO, 0, ex.toString()).sendToTarget();
                    return;
                }

                JavaExtractFile(archive.getAbsolutePath(), outDir, new IExtractCallback() {
                    @Override
                    public void onStart() {
                        handler.obtainMessage(MSG_START).sendToTarget();
                    }

                    @Override
                    public void onGetFileNum(int fileNum) {
                        // arg1 carries the count; arg2 is unused.
                        handler.obtainMessage(MSG_FILE_NUM, fileNum, 0).sendToTarget();
                    }

                    @Override
                    public void onProgress(String name, long total) {
                        // Only the name travels; the entry size given as total is dropped here.
                        handler.obtainMessage(MSG_PROGRESS, name).sendToTarget();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        handler.obtainMessage(MSG_ERROR, errorCode, 0, message).sendToTarget();
                    }

                    @Override
                    public void onSucceed() {
                        handler.obtainMessage(MSG_SUCCEED).sendToTarget();
                    }
                });

                // JavaExtractFile catches its own failures, so the temporary copy is removed after
                // both success and error.
                archive.delete();
            }
        }, "Z7Extractor").start();
    }

    private static File CopyAssetToTempFile(String assetName) throws IOException {
        AssetManager assetManager = FileUtile.GetAssetManager();
        if (assetManager == null) {
            throw new IOException("no AssetManager");
        }

        File archive = File.createTempFile("z7extract", ".7z");
        try (InputStream in = assetManager.open(assetName); OutputStream out = new FileOutputStream(archive)) {
            Utils.copyFile(in, out);
        } catch (IOException ex) {
            // A failed copy removes the partial file before the exception goes up.
            archive.delete();
            throw ex;
        }
        return archive;
    }

    /**
     * Extracts every entry of the archive under outDir, creating folders as needed.
     */
    public static void JavaExtractFile(String archivePath, String outDir, IExtractCallback callback) {
        callback.onStart();

        int errorCode = 0;
        String errorMessage = null;
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(archivePath).get()) {
            int fileNum = 0;
            // Counts every entry, folders included, so on success the count equals the number of
            // onProgress calls. An archive with folder a/ and file a/b gives 2.
            for (SevenZArchiveEntry ignored : sevenZFile.getEntries()) {
                fileNum++;
            }
            callback.onGetFileNum(fileNum);

            File root = new File(outDir);
            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            // getNextEntry moves through entries in archive order, and read then returns the
            // current entry's bytes until -1 at its end.
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    // isDirectory is checked first because mkdirs answers false for a folder that
                    // already exists.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("can not create folder: " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("can not create folder: " + parent);
                    }

                    // An existing file is truncated and overwritten.
                    try (OutputStream out = new FileOutputStream(target)) {
                        // An entry without data still leaves a zero-length file.
                        if (entry.hasStream()) {
                            int read;
                            while ((read = sevenZFile.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                }

                // Sent after the entry is fully written; the entry's size is what onProgress
                // receives as total.
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (IOException ex) {
            // Extraction stops at the failing entry; files already written stay in place.
            errorCode = ERROR_IO;
            errorMessage = ex.toString();
        } catch (Throwable ex) {
            errorCode = ERROR_UNKNOWN;
            errorMessage = ex.toString();
        }

        // An errorCode of 0 means no failure was caught.
        if (errorCode != 0) {
            FLog.e(TAG, "JavaExtractFile, " + archivePath + ", error: " + errorMessage);
            callback.onError(errorCode, errorMessage);
        } else {
            callback.onSucceed();
        }
    }
}
