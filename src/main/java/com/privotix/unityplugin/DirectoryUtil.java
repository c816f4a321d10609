/*
 * Recursive file helpers on java.io.File. CopyDirectory walks the source tree and hands every
 * plain file to CopyFile, and DeleteDirectory removes a tree children first. Copying and folder
 * creation throw IOException on failure, while deletion reports nothing.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DirectoryUtil {

    /**
     * Overwrites dst and creates its parent folders. Any failure is thrown.
     */
    public static void CopyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        // A dst with no folder part has a null parent and is written where its path points.
        // isDirectory is checked first because mkdirs answers false for a folder that already
        // exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("CopyFile, can not create folder: " + parent);
        }

        // FileOutputStream truncates an existing dst before the copy.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            Utils.copyFile(in, out);
        }
    }

    /**
     * Copies src into dst recursively; files already in dst are overwritten, others are kept. A
     * plain file as src is copied like CopyFile.
     */
    public static void CopyDirectory(File src, File dst) throws IOException {
        if (!src.isDirectory()) {
            CopyFile(src, dst);
            return;
        }

        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("CopyDirectory, can not create folder: " + dst);
        }

        // list returns null on an I/O error, which becomes an exception instead of being read as
        // an empty folder.
        String[] children = src.list();
        if (children == null) {
            throw new IOException("CopyDirectory, can not list: " + src);
        }

        for (String child : children) {
            // Each child goes back through the isDirectory test, so subfolders recurse and files
            // reach CopyFile.
            CopyDirectory(new File(src, child), new File(dst, child));
        }
    }

    /**
     * Deletes dir and everything under it; a missing dir is ignored.
     */
    public static void DeleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // File.delete removes only empty folders, so the contents go first. For a plain
                // file listFiles is null and the file is deleted directly.
                DeleteDirectory(child);
            }
        }
        dir.delete();
    }
}
