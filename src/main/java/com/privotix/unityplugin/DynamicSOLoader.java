/*
 * Copies native libraries and Unity IL2CPP data files from the APK assets, the app's native
 * library folder or a writable download folder into app-private storage, and loads the libraries
 * from there. The static CPU architecture field chosen by SetCPUArchitecture picks the
 * "comlibs/<arch>/" folder for the .so lookups, while the IL2CPP resource helpers ask
 * DeviceEnvironment for the architecture instead. For a library, LoadSO and CopySOToApplib prefer
 * a copy in the writable folder, fall back to the APK copy, and write the result into a "libs" (or
 * "lib") private directory. The public field m_iCopySoToApplibErrorCode records how far the last
 * CopySOToApplib call got. The static methods that resolve the library directory read
 * mCurrentActivity, so one of the three entry points that set it must run first.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Mixes static helpers with a lazily created singleton; only getApplibDirectory and its callers
 * use the instance state, and they need setActivity to have been called.
 */
public class DynamicSOLoader {

    /**
     * Read only by getApplibDirectory; while it is null that method logs the failure and falls
     * back to an empty path.
     */
    private Activity mActivity = null;
    private static final String TAG = "MobaGame-DynamicSOLoader";
    /**
     * Caches the resolved library directory; once it is non-empty, getApplibDirectory returns it
     * without touching the Activity again.
     */
    private String mApplibDir = "";
    private static DynamicSOLoader mInstance = null;


    //cpu 架构
    private enum CPUArchitecture
    {
        /**
         * Stays the value until SetCPUArchitecture gets 1, 2 or 3; while it is unknown, every
         * comlibs path loses its architecture folder.
         */
        ARCH_UNKNOWN,
        ARCH_X86,
        ARCH_ARMV7,
        ARCH_ARMV64;
    };
    /**
     * Shared by all static path builders, so it must be set before any SO lookup or copy.
     */
    private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;

    /**
     * Maps 1 to x86, 2 to armv7 and 3 to arm64 and returns true; any other value leaves the
     * current architecture unchanged and returns false, so a call with 5 after an earlier call
     * with 3 still leaves arm64 in place.
     */
    public static boolean SetCPUArchitecture(int cpuArchitecture)
    {

        if (cpuArchitecture == 1)
        {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "Setup cpu architecture: x86");
            DynamicSOLoader.mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
            return true;
        }else if (cpuArchitecture == 2)
        {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "Setup cpu architecture: armv7");
            DynamicSOLoader.mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
            return true;
        }else if (cpuArchitecture == 3)
        {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "Setup cpu architecture: armv64");
            DynamicSOLoader.mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
            return true;
        }else
        {
            if (Utile.isDebug()) Utile.LogError(TAG, "Setup wrong architecture :" + cpuArchitecture);
        }
        return false;
    }

    //cpu 架构
    public static int GetCPUArchitecture()
    {

        // Reverses the mapping of SetCPUArchitecture; 0 means it has never been set successfully.
        if (DynamicSOLoader.mStaticCPUArchitecture== CPUArchitecture.ARCH_X86)
            return 1;
        else if (DynamicSOLoader.mStaticCPUArchitecture== CPUArchitecture.ARCH_ARMV7)
            return 2;
        else if (DynamicSOLoader.mStaticCPUArchitecture== CPUArchitecture.ARCH_ARMV64)
            return 3;
        else
            return 0;
    }

    /**
     * Returns false both when the path is missing and when the File check throws, so callers
     * cannot tell the two cases apart.
     */
    private static boolean IsFileExists(String strFile) {
        File f;
        try {
            f = new File(strFile);
            if (!f.exists()) {
                if (Utile.isDebug()) Utile.LogError("Check File Failed: " + strFile);
                return false;
            }
            if (Utile.isDebug()) Utile.LogDebug("File IS OK " + strFile);
            return true;
        } catch (Throwable ff) {
            if (Utile.isDebug()) Utile.LogError(TAG, "7:" + ff.toString());
            return false;
        }
    }


    /**
     * Tries the MD5-tracked copy first; if that reports failure, it copies again with
     * DirectoryUtil.CopyFile and counts the result as a success unless that call throws.
     */
    public static boolean CopySdcardFile(String fileSrcPath, String fileDstPath) {
        // Error code 3 means the copy step was reached; CopySOToApplib reads the last value
        // written here.
        m_iCopySoToApplibErrorCode = 3;
        boolean result = CopySdcardFileWithMD5(fileSrcPath,fileDstPath);
        if (result == false)
        {
            try {
                long beginTime = System.currentTimeMillis();
                DirectoryUtil.CopyFile(new File(fileSrcPath), new File(fileDstPath));
                result = true;
                long endTime = System.currentTimeMillis();
                if (Utile.isDebug()) FLog.d(TAG, "CopySdcardFile, elapsed time: " + (endTime - beginTime) + " milliseconds, " + fileSrcPath + " TO " + fileDstPath);
            } catch (Throwable ex1) {
                FLog.e(TAG, "CopySdcardFile " + fileSrcPath + " -> " + fileDstPath + " err:" + ex1);
            }
        }
        return result;
    }

    /**
     * Skips the copy when the destination exists and a stored MD5 of its last copy matches the MD5
     * of the source. Otherwise it copies while hashing the written bytes and stores the new MD5.
     * Success is judged only by source and destination having equal lengths, so a skipped copy
     * still returns true if the sizes agree.
     */
    public static boolean CopySdcardFileWithMD5(String fileSrcPath, String fileDstPath) {
        m_iCopySoToApplibErrorCode = 3;
        boolean result = false;
        byte[] md5Str = null;
        boolean needCopyFile = true;
        try {
            long beginTime0 = System.currentTimeMillis();
            String lastCopyFileMD5 = null;
            File f = new File(fileDstPath);
            // With no destination file there is nothing to compare, so needCopyFile keeps its
            // initial true.
            if (f.exists() == true)
            {
                // The stored hash lives in a small file keyed by Utile.MD5 of the destination
                // path, so each destination path has its own record.
                lastCopyFileMD5 = Utile.readFromFile(null, Utile.MD5(fileDstPath) + "_lastCopyFileMD5");
                long endTime0 = System.currentTimeMillis();
                if (Utile.isDebug()) FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + (endTime0 - beginTime0) + " milliseconds, lastCopyFileMD5: " + lastCopyFileMD5 + ", " + fileDstPath);
                // A hex MD5 digest has 32 characters; any other length counts as a missing record
                // and forces a copy.
                if (lastCopyFileMD5 != null && lastCopyFileMD5.length() == 32)
                {
                    beginTime0 = System.currentTimeMillis();
                    // This 1,000,000-byte buffer is used for hashing the source and is then reused
                    // by the copy loop, which avoids a second allocation.
                    md5Str = new byte[1024000];
                    needCopyFile = true;
                    String fromFileMD5 = Utile.FileMD5(fileSrcPath, md5Str);
                    // If hashing the source fails or returns an empty string, the file is copied
                    // rather than trusted.
                    if (fromFileMD5 != null && fromFileMD5.isEmpty() == false)
                    {
                        // Both sides are lowercased before comparing, so a stored "ABC…" matches a
                        // computed "abc…".
                        fromFileMD5 = fromFileMD5.toLowerCase();
                        //需要永久保存md5 文件
                        if (fromFileMD5.contentEquals(lastCopyFileMD5.toLowerCase()) == false)
                        {
                            needCopyFile = true;
                        }else
                        {
                            needCopyFile = false;
                        }
                        endTime0 = System.currentTimeMillis();
                        FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + (endTime0 - beginTime0) + " milliseconds, fromFileMD5: " + fromFileMD5 + ", " + fileSrcPath);
                    }else
                    {
                        needCopyFile = true;
                    }
                }else
                {
                    md5Str = null;
                    needCopyFile = true;
                }
            }
        } catch (Throwable ex0) {
            FLog.e(TAG, "CopySdcardFileWithMD51 " + fileSrcPath + " -> " + fileDstPath + " err:" + ex0);
        }

        try {
            long beginTime = System.currentTimeMillis();
            // The try-with-resources closes both streams again after the explicit close calls
            // below; closing a stream twice has no further effect.
            if (needCopyFile == true) try (FileInputStream in = new FileInputStream(fileSrcPath);
                                           FileOutputStream out = new FileOutputStream(fileDstPath)) {
                byte[] buffer = md5Str;
                if (buffer == null) {
                    buffer = new byte[1024000];
                }
                long readLength = 0;
                long elapsedTime = 0;
                MessageDigest toDigest = null;
                while ((readLength = in.read(buffer)) != -1) {
                    out.write(buffer, 0, (int) readLength);
                    // The digest is created lazily inside the loop, so an empty source never
                    // creates one and no MD5 record is written for it.
                    if (toDigest == null) {
                        toDigest = MessageDigest.getInstance("MD5");
                    }
                    if (toDigest != null) {
                        try {
                            long beginTime2 = System.currentTimeMillis();
                            toDigest.update(buffer, 0, (int) readLength);
                            long endTime2 = System.currentTimeMillis();
                            elapsedTime += (endTime2 - beginTime2);
                        } catch (Throwable ex1) {
                        }
                    }
                }
                try {
                    out.flush();
                } catch (Throwable ex1) {
                }
                try {
                    out.close();
                } catch (Throwable ex1) {
                }
                try {
                    in.close();
                } catch (Throwable ex1) {
                }
                // The hash of the bytes actually written becomes the new stored record, so the
                // next call can skip an identical copy.
                if (toDigest != null) {
                    try {
                        byte[] md5 = toDigest.digest();
                        String toFileMD5 = Utile.toHexString(md5).toLowerCase();
                        Utile.writeToFile(null, Utile.MD5(fileDstPath) + "_lastCopyFileMD5", toFileMD5);
                        FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + elapsedTime + " milliseconds, md5: " + toFileMD5 + ", " + fileDstPath);
                    } catch (Throwable ex1) {
                    }
                }
            }
            File srcFile = new File(fileSrcPath);
            File dstFile = new File(fileDstPath);
            // Runs whether or not a copy happened; if the source is missing, File.length gives 0
            // for both files when neither exists.
            if (srcFile.length() == dstFile.length())
                result = true;
            long endTime = System.currentTimeMillis();
            FLog.d(TAG, "CopySdcardFileWithMD5, elapsed time: " + (endTime - beginTime) + " milliseconds, result: " + result + ", FROM " + fileSrcPath + " TO " + fileDstPath);
        } catch (Throwable ex) {
            if (Utile.isDebug()) Utile.LogError(TAG, "6:" + ex.toString());
            FLog.e(TAG, "CopySdcardFileWithMD52 src" + fileSrcPath + " dst:"+fileDstPath+" ex:" + ex);
        }
        return result;
    }

    /**
     * Maps the native architecture code from DeviceEnvironment to an ABI folder name; unknown
     * codes default to "armeabi-v7a".
     */
    public static String getFolderName() {
        int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
        if (cpuArchitecture == 1)
            return "x86";
        else if (cpuArchitecture == 2)
            return "armeabi-v7a";
        else if (cpuArchitecture == 3)
            return "arm64-v8a";
        else //default
            return "armeabi-v7a";
    }

    /**
     * Builds the slash-wrapped ABI segment for comlibs paths from the static field; it returns an
     * empty string when the architecture is unknown, which turns "comlibs/x86/name" into
     * "comlibsname".
     */
    private static String GetPrefixFolderNameByPlatform()
    {
        if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
            return "/x86/";
        else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
            return "/armeabi-v7a/";
        else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
            return "/arm64-v8a/";
        else
        {
            Log.e(TAG, "GetPrefixFolderNameByPlatform, unkown cpu architecture");
            return "";
        }
    }

    /**
     * Looks the file up in the app's nativeLibraryDir, where installed .so files are extracted. It
     * returns null, after logging, when the app info or directory is unavailable, when the file is
     * missing or when anything throws.
     */
    public static File GetLibFile(Context context, String fileName) {
        File libFile = null;
        try {
            final ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
            if (applicationInfo != null) {
                final String libPath = applicationInfo.nativeLibraryDir;
                if (libPath != null && libPath.isEmpty() == false) {
                    File sofile = new File(libPath, fileName);
                    if (sofile.exists()) {
                        libFile = sofile;
                    } else {
                        FLog.e(TAG, "GetLibFile, " + fileName + " is not exists in path: " + sofile.getAbsolutePath());
                    }
                } else {
                    FLog.e(TAG, "GetLibFile, nativeLibraryDir is null or empty");
                }
            } else {
                FLog.e(TAG, "GetLibFile, applicationInfo is null");
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "GetLibFile, Throwable: " + e.toString()); 
            FLog.e(TAG, "GetLibFile, filename:" + fileName + " Throwable: " + e.toString());
        }
        return libFile;
    }

    /**
     * Returns the sub-path under "comlibs" for the logic file on the current native architecture;
     * an unknown architecture gives an empty string.
     */
    public static String GetLogicFileSubPath() {
        String path = "";
        try {
            int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (cpuArchitecture == 1) {
                path = "/x86/liblogic.bytes";
            } else if (cpuArchitecture == 2) {
                path = "/armeabi-v7a/liblogic.bytes";
            } else if (cpuArchitecture == 3) {
                path = "/arm64-v8a/liblogic.bytes";
            } else {
                Log.e(TAG, "GetLogicFileSubPath, unkown cpu architecture");
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetLogicFileSubPath, Throwable: " + e.toString());
        }
        return path;
    }

    /**
     * Gives the SymbolMap file name for the native architecture, or an empty string when the
     * architecture is unknown.
     */
    public static String GetSymbolMapFileName() {
        String filename = "";
        try {
            int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (cpuArchitecture == 1) {
                filename = "SymbolMap-x86";
            } else if (cpuArchitecture == 2) {
                filename = "SymbolMap-ARMv7";
            } else if (cpuArchitecture == 3) {
                filename = "SymbolMap-ARM64";
            } else {
                Log.e(TAG, "GetSymbolMapFileName, unkown cpu architecture");
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetSymbolMapFileName, Throwable: " + e.toString());
        }
        return filename;
    }

    /**
     * For AAB builds the IL2CPP logic and symbol map ship as liblogic.so and libsymbolmap.so in
     * the native library folder. Each one is copied to the place the APK layout would have put it
     * under the persistent data path. The two blocks are independent, so a missing or failed logic
     * file does not stop the symbol map copy.
     */
    public static void CopyUnityIL2CPPLibResources(Context context) {
        try {

            //如果游戏使用AAB方式发包，IL2CPP相关资源在liblogic.so/libsymbolmap.so中，
            //将其拷贝到持久化数据目录中对应的位置。

            String dataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            //逻辑
            {
                File liblogicFile = GetLibFile(context, "liblogic.so");
                if (liblogicFile == null) {
                    FLog.e(TAG, "CopyUnityIL2CPPLibResources, liblogic.so is null, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
                } else {
                    try {
                        //拷贝
                        String filePath = dataPath + "comlibs" + GetLogicFileSubPath();
                        Log.d(TAG, "CopyUnityIL2CPPLibResources, from liblogic to filePath: " + filePath);
                        // CopyFile already retries up to ten times; DirectoryUtil.CopyFile is a
                        // last attempt, and any exception from it is caught just below.
                        if (CopyFile(liblogicFile, new File(filePath)) == false) {
                            DirectoryUtil.CopyFile(liblogicFile, new File(filePath));
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "CopyUnityIL2CPPLibResources, liblogic Throwable: " + e.toString());
                    }
                }
            }

            //符号文件
            {
                File libsymbolmapFile = GetLibFile(context, "libsymbolmap.so");
                if (libsymbolmapFile == null) {
                    Log.w(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap.so is null, check if your build is APK(assets/UnityData/Managed/SymbolMap-{arch}) or AAB(libs/{arch}/libsymbolmap.so) without Resources.dat");
                } else {
                    try {
                        //拷贝
                        String filePath = dataPath + "UnityData/Managed/" + GetSymbolMapFileName();
                        Log.d(TAG, "CopyUnityIL2CPPLibResources, from libsymbolmap to filePath: " + filePath);
                        if (CopyFile(libsymbolmapFile, new File(filePath)) == false) {
                            DirectoryUtil.CopyFile(libsymbolmapFile, new File(filePath));
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap Throwable: " + e.toString());
                    }
                }
            }



        } catch (Throwable e) {
            Log.e(TAG, "CopyUnityIL2CPPLibResources, Throwable: " + e.toString());
        }
    }

    /**
     * Copies in 16 KiB chunks and treats an attempt as good only when the bytes written equal the
     * source channel size. Each attempt reopens and truncates the target, so a partial copy is
     * overwritten on the next try.
     */
    public static boolean CopyFile(File srcFile, File targetFile) {
        boolean result = false;
        // Up to ten attempts; because of the post-decrement, the first attempt logs a remaining
        // count of 9 and the last logs 0.
        int copyCount = 10;
        while(copyCount-- > 0) {
            result = false;
            FileInputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(targetFile);
                byte[] bt = new byte[16 * 1024];
                int size = 0;
                long toSize = 0;
                while ((size = fis.read(bt)) != -1) {
                    fos.write(bt, 0, size);
                    toSize += size;
                }
                fos.flush();
                result = true;
                try {
                    // If reading the channel size throws, result stays true from the completed
                    // copy loop.
                    long fromSize = fis.getChannel().size();
                    if (toSize != fromSize) {
                        Log.e(TAG, "CopyFile, toSize: " + toSize + ", not match fromSize: " + fromSize + ", remainingCount: " + copyCount);
                        result = false;
                    } else {
                        Log.d(TAG, "CopyFile, toSize: " + toSize + ", fromSize: " + fromSize +", remainingCount: " + copyCount);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "CopyFile, available Throwable: " + e.toString());
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "CopyFile, Throwable: " + e.toString());
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                    if (Utile.isDebug()) Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable e) {
                    if (Utile.isDebug()) Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
                }
            }
            if (result == true) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs the one-time copy of the IL2CPP assets, with a flag file marking that it completed. It
     * returns true only when the copy ran and UnityData succeeded. It returns false when the flag
     * already exists and no forced copy was asked for, when UnityData fails, or when an exception
     * escapes.
     */
    public static boolean CheckIfCopyUnityIL2CPPAssets(Activity activity, boolean forceCoverAssets) {
        try {
            String flagFilePath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_IL2CPP_";
            // Removing the flag first means a forced run that fails midway leaves no flag, so the
            // copy runs again next time.
            if(true == forceCoverAssets){
                try
                {
                    File flagFile = new File(flagFilePath);
                    if(flagFile.exists())
                        flagFile.delete();
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "CheckIfCopyUnityIL2CPPAssets, delete Throwable:"+e.toString());
                }
            }
            File file = new File(flagFilePath);
            // forceCoverAssets makes this branch run even if deleting the flag failed.
            if (file.exists() == false || true == forceCoverAssets) {

                // UnityData is the only copy whose failure aborts the whole run; the later ones
                // are just logged.
                if(CopyAllAssets(activity, "UnityData") == false)
                {
                    Log.e(TAG, "Copy UnityData failed, check if your build contains Resources.dat");
                    return false;
                }

                // comlibs may be missing in AAB builds, where CopyUnityIL2CPPLibResources supplies
                // liblogic instead, so failure here only warns.
                if(CopyAllAssets(activity, "comlibs") == false)
                {
                    Log.w(TAG, "Copy comlibs failed, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
                }

                if(Utils.CopyAsset(activity.getAssets(), "lua/logic.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath()+"lua", "logic.unity3d") == false)
                {
                    Log.e(TAG, "Copy lua/logic.unity3d failed");
                }

                if(Utils.CopyAsset(activity.getAssets(), "Document/Document.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath()+"Document", "Document.unity3d") == false)
                {
                    Log.e(TAG, "Copy Document/Document.unity3d failed");
                }

                if(Utils.CopyAsset(activity.getAssets(), "init.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath(), "init.unity3d") == false)
                {
                    Log.e(TAG, "Copy init.unity3d failed");
                }

                if(Utils.CopyAsset(activity.getAssets(), "BytesData/Bytes.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath()+"BytesData", "Bytes.unity3d") == false)
                {
                    Log.e(TAG, "Copy BytesData/Bytes.unity3d failed");
                }

                //在做拷完之后写入
                try
                {
                    // The flag is written last so that an interrupted run, for example when the
                    // process is killed, is repeated on the next launch; its single byte content
                    // is never read, only its existence.
                    File flagFile = new File(flagFilePath);
                    flagFile.createNewFile();
                    try (FileOutputStream writer = new FileOutputStream(flagFile, true)) {
                        writer.write(1);
                        writer.flush();
                    }
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "CopyUnityIL2CPPAssets, write, Throwable:"+e.toString());
                }

                // Returns true even if writing the flag failed, in which case the next call copies
                // everything again.
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "CopyUnityIL2CPPAssets, Throwable:" + e.toString());
        }
        return false;
    }

    /**
     * Walks an asset path recursively, creating matching folders under the persistent data path
     * and copying leaves with CopySingleFile. The first failure anywhere stops the walk and
     * returns false.
     */
    private static boolean CopyAllAssets(Activity activity, String assetDir) {
        AssetManager assetManager = activity.getAssets();
        String[] allResList = null;
        try
        {
            allResList = assetManager.list(assetDir);
            // AssetManager.list returns an empty array for a plain file, so an empty listing is
            // treated as a file to copy; CopySingleFile gets up to ten tries.
            if(allResList.length == 0)
            {
                boolean copyResult = false;
                for(int copyCount = 0; copyCount < 10; copyCount++)
                {
                    copyResult = CopySingleFile(activity,assetDir);
                    if(copyResult == true)
                    {
                        break;
                    }
                }

                if( copyResult == false )
                {
                    return false;
                }

            }else
            {
                String sdCarRealDir = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + assetDir;
                File file = new File(sdCarRealDir);
                if(!file.exists())
                {
                    // mkdir creates only one level, which is enough here because the recursion
                    // creates each parent before descending into it.
                    file.mkdir();
                }

                for(int i = 0; i < allResList.length; ++i)
                {
                    if(CopyAllAssets(activity,assetDir + "/" + allResList[i]) == false)
                    {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "CopyAllAssets, IOException: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Copies one asset to the same relative path under the persistent data path, deleting any old
     * file first. It returns true only when the bytes copied equal the size from available(), and
     * removes the output on a mismatch.
     */
    private static boolean CopySingleFile(Activity activity, String targetRes) {
        boolean result = false;
        int fileSize = 0;
        InputStream is = null;
        int nLen = 0;
        int countFileLen = 0;
        FileOutputStream fos = null;

        try {
            is = activity.getAssets().open(targetRes);
            if(is == null)
            {
                return false;
            }
            // available() on the opened asset is taken as the full file size; the later comparison
            // depends on it matching the stream length.
            fileSize = is.available();
            String sdCarRealDir = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + targetRes;
            try {
                File file = new File(sdCarRealDir);
                // Deleting the old file first means a failed copy leaves no stale file behind
                // under that name.
                if(file.exists())
                    file.delete();
            } catch (Throwable e) {
                Log.e(TAG, "CopySingleFile, delete Throwable1: " + e.toString());
            }
            fos = new FileOutputStream(sdCarRealDir);
            byte[] buffer = new byte[500 * 1024];
            while((nLen = is.read(buffer)) != -1)
            {
                fos.write(buffer, 0, nLen);
                countFileLen += nLen;
            }
            is.close();
            is = null;
            fos.flush();
            fos.close();
            fos = null;

            // For example, 1,048,576 bytes reported and 1,000,000 copied deletes the file and
            // returns false, which makes CopyAllAssets retry.
            if(countFileLen != fileSize)
            {
                result = false;
                Log.e(TAG, "CopySingleFile, !!Size not match!!"+countFileLen + " : " + fileSize + ", file: " + targetRes);
                try {
                    File file = new File(sdCarRealDir);
                    if(file.exists())
                        file.delete();
                } catch (Throwable e) {
                    Log.e(TAG, "CopySingleFile, delete Throwable2: " + e.toString());
                }
            }
            else
            {
                result = true;
                if (Utile.isDebug()) Log.d(TAG, "CopySingleFile, size: " + countFileLen + " : " + fileSize +", file: " + targetRes);
            }
        }catch(Throwable t)
        {
            Log.e(TAG, "CopySingleFile, target: " + (targetRes==null?"":targetRes) +", Throwable: " + t.toString());
        }
        if( is != null)
        {
            try {
                is.close();
            } catch (Throwable e) {
                Log.e(TAG, "CopySingleFile, close, Throwable: " + e.toString());
            }
        }
        if( fos != null)
        {
            try {
                fos.close();
            } catch (Throwable e) {
                Log.e(TAG, "CopySingleFile, close, Throwable: " + e.toString());
            }

        }
        return result;
    }

    /**
     * Relative asset path of a packaged SO, such as "comlibs/arm64-v8a/libfoo.bytes" for "libfoo"
     * on arm64.
     */
    private static String GetAPKSOPath(String soName) {
        return "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }

    /**
     * Progress marker of the last CopySOToApplib call: 0 start, 1 found in the writable folder, 2
     * copying from it, 3 copy routine entered, 10 found in the APK, 100 found nowhere.
     */
    public static int m_iCopySoToApplibErrorCode = 0;
    //File path function
    private static String GetDynamicDownloadFolderPath(String soName) {
        // Same relative path as GetAPKSOPath, rooted at the persistent data path, where a
        // downloaded SO would be found.
        return DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }

    /**
     * Returns false both when the file is missing and when building the path throws.
     */
    private static boolean HasSOInDynamicDownloadFolder(String soName) {
        boolean bResult = false;
        try {
            String path = GetDynamicDownloadFolderPath(soName);
            if (Utile.isDebug()) Utile.LogDebug(TAG, "check:" + path);
            bResult = IsFileExists(path);
            if (bResult == false) {
                FLog.e(TAG, "HasSOInDynamicDownloadFolder Can't find so:" + path);
            }
            return bResult;
        } catch (Throwable ex) {
            FLog.e(TAG, "HasSOInDynamicDownloadFolder soname:" + soName + " EX:" + ex);
            return false;
        }
    }

    /**
     * Copies the downloaded .bytes file to the private library directory as "<name>.so", setting
     * error code 2 and then 3 through CopySdcardFile.
     */
    private static boolean CopyDynamicDownloadFolderSO2Applib(String soName) {
        try {
            m_iCopySoToApplibErrorCode = 2;
            if (Utile.isDebug()) Utile.LogDebug("Copy " + soName + " Start");
            String from = GetDynamicDownloadFolderPath(soName);
            String to = GetApplibPath(soName);
            if (Utile.isDebug()) Utile.LogDebug(from + " TO1 " + to);
            return CopySdcardFile(from, to);
        } catch (Throwable ex) {
            FLog.e(TAG, "CopyDynamicDownloadFolderSO2Applib soname:" + soName + " ex:" + ex);
            return false;
        }
    }

    /**
     * Checks through FileUtile using the relative comlibs path, not a path on disk.
     */
    private static boolean HasSOInAPK(String soName) {
        String soPath = GetAPKSOPath(soName);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "check apk:" + soPath);
        return FileUtile.IsFileExist(soPath);
    }

    /**
     * Reads the whole packaged file into memory and writes it to the target, overwriting any
     * existing file. Any exception, from the read or the write, gives false.
     */
    private static boolean CopyAPKSO2ApplibWithPath(String soName, String to) {
        try {
            String path = GetAPKSOPath(soName);
            byte[] b = FileUtile.ReadFile(path);
            try (FileOutputStream fos = new FileOutputStream(to)) {
                fos.write(b);
                fos.flush();
            }
            return true;
        } catch (Throwable ex) {
            FLog.e(TAG, "CopyAPKSO2ApplibWithPath soName:" + soName + " fullpath:" + to + " ex:" + ex);
            return false;
        }
    }

    /**
     * Puts the APK copy where HasSOInDynamicDownloadFolder looks, so later CopySOToApplib and
     * LoadSO calls take this copy first.
     */
    private static boolean CopyAPKSO2ReadWrite(String soName) {
        try {
            return CopyAPKSO2ApplibWithPath(soName, GetDynamicDownloadFolderPath(soName));
        } catch (Throwable ex) {
            FLog.e(TAG, "CopyAPKSO2ReadWrite soName:" + soName + "  ex:" + ex);
            return false;
        }
    }

    /**
     * Error code 10 set by the caller stays unchanged here, since this path does not go through
     * CopySdcardFile.
     */
    private static boolean CopyAPKSO2Applib(String soName) {
        try {
            return CopyAPKSO2ApplibWithPath(soName, GetApplibPath(soName));
        } catch (Throwable ex) {
            FLog.e(TAG, "CopyAPKSO2Applib soName:" + soName + " ex:" + ex);
            return false;
        }
    }

    /**
     * Loads by absolute path from the private library directory and returns false if the file is
     * missing or System.load throws, for example on a bad or wrong-architecture library.
     */
    private static boolean LoadSOInApplib(String soName) {
        try {
            String from = GetApplibPath(soName);
            if (!IsFileExists(from)) {
                FLog.e(TAG, "LoadSOInApplib Can't find so at path " + from);
                return false;
            }
            // System.load needs an absolute path, which GetApplibPath supplies.
            System.load(from);
            return true;
        } catch (Throwable ex) {
            FLog.e(TAG, "LoadSOInApplib soName:" + soName + "ex:" + ex);
            return false;
        }
    }

    /**
     * Removes the private copy after loading; System.load has already mapped the library, so
     * deleting the file does not unload it.
     */
    private static void DeleteApplib(String soName) {
        try {
            String from = GetApplibPath(soName);
            File file = new File(from);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            FLog.e(TAG, "DeleteApplib soName:" + soName + " ex:" + e);
        }
    }

    /**
     * Set by CopySOToApplib, CopySOToReadWrite and LoadSO before they resolve any path, and read
     * by GetApplibDirectory.
     */
    private static Activity mCurrentActivity;

    /**
     * Must be called before getApplibDirectory or getApplibFilePath, which read the stored
     * Activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Strips the current architecture's comlibs prefix and a .so or .bytes extension. For example,
     * "comlibs/arm64-v8a/libfoo.so" on arm64 becomes "libfoo"; it returns "" if soName is null.
     */
    public String trimSOName(String soName) {
        String result = "";
        try {
            if (soName.startsWith("comlibs")) {
                soName = soName.replace("comlibs" + GetPrefixFolderNameByPlatform(), "");
            }
            if (soName.endsWith(".so")) {
                soName = soName.replace(".so", "");
            } else if (soName.endsWith(".bytes")) {
                soName = soName.replace(".bytes", "");
            }
            result = soName;
        } catch (Throwable e) {
            Log.e(TAG, "trimSOName, Throwable: " + e.toString());
        }
        return result != null ? result : "";
    }

    /**
     * For example, "libfoo.bytes" becomes "<dir>/libfoo.so", since the directory always ends in a
     * slash.
     */
    public String getApplibFilePath(String soName) {
        String result = "";
        try {
            result = getApplibDirectory() + trimSOName(soName) + ".so";
        } catch (Throwable e) {
            Log.e(TAG, "getApplibFilePath, Throwable: " + e.toString());
        }
        return result != null ? result : "";
    }

    /**
     * Resolves and caches the private library directory, trying "libs" first and "lib" only if
     * "libs" cannot be created. A trailing slash is always added, so callers can append file names
     * directly.
     */
    public String getApplibDirectory() {
        if(mApplibDir != null && mApplibDir.isEmpty() == false)
        {
            return mApplibDir;
        }
        String result = "";
        try {
            // Context.getDir creates the directory when needed, so the mkdir checks after it are a
            // fallback.
            result = mActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
            File applibDir = new File(result);
            if (applibDir.exists() == false) {
                if (applibDir.mkdir() == false) {
                    result = mActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                    applibDir = new File(result);
                    if (applibDir.exists() == false) {
                        if (applibDir.mkdir() == false) {
                            Log.e(TAG, "getApplibDirectory, can not get dir");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getApplibDirectory, Throwable: " + e.toString());
        }
        if (result.endsWith("/") == false) {
            result += "/";
        }
        if (Utile.isDebug()) Log.d(TAG, "getApplibDirectory: " + result);
        // An empty result becomes "/" and is cached too, so later calls keep returning it.
        mApplibDir = result;
        return result;
    }

    /**
     * The static counterpart of getApplibDirectory, without caching and without a trailing slash.
     * It returns the "libs" path even when neither directory could be confirmed.
     */
    public static String GetApplibDirectory() {
        // This line is outside the try, so a null mCurrentActivity throws to the caller; every
        // caller shown catches Throwable.
        String path = mCurrentActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
        try {
            File f = new File(path);
            if (f.exists() == true)
                return path;
            if (f.mkdir())
                return path;
            String libPath = mCurrentActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
            f = new File(libPath);
            if (f.exists() == true)
                return libPath;
            if (f.mkdir())
                return libPath;
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * For example, "libfoo" gives "<libs dir>/libfoo.so".
     */
    public static String GetApplibPath(String soName) {
        return GetApplibDirectory() + "/" + soName + ".so";
    }

    // Public function
    public static boolean CopySOToApplib(String soName, Activity activity) {
        // Tries the writable folder first, then the APK, and returns whether the copy succeeded.
        // For an SO present only in the APK, the code ends at 10; for one found nowhere it ends at
        // 100 and the method returns false.
        m_iCopySoToApplibErrorCode = 0;
        try {
            mCurrentActivity = activity;
            boolean hasSOInDynamicDownloadFolder = HasSOInDynamicDownloadFolder(soName);
            if (hasSOInDynamicDownloadFolder) {
                // 优先使用读写路径的so
                m_iCopySoToApplibErrorCode = 1;
                if (Utile.isDebug()) Utile.LogDebug(TAG, "dynamic load .so from RW folder");
                return CopyDynamicDownloadFolderSO2Applib(soName);
            }

            // 读取APK中的so
            if (HasSOInAPK(soName)) {
                m_iCopySoToApplibErrorCode = 10;
                if (Utile.isDebug()) Utile.LogDebug(TAG, "dynamic load .so from APK folder");
                return CopyAPKSO2Applib(soName);
            }
            m_iCopySoToApplibErrorCode = 100;
        } catch (Throwable ex) {
            FLog.e(TAG, "CopySOToApplib CopySOToApplib EX:" + ex);
        }

        FLog.e(TAG, "CopySOToApplib Can't find SO " + soName);
        return false;
    }


    /**
     * Only the APK copy may seed the writable folder; it returns false when the APK has no such SO
     * or the copy throws.
     */
    public static boolean CopySOToReadWrite(String soName, Activity activity) {
        try {
            mCurrentActivity = activity;
            //只允许APK的so拷贝到读写目录
            if (!HasSOInAPK(soName)) {
                Log.e(TAG, "Don't has SO " + soName);
                return false;
            }
            return CopyAPKSO2ReadWrite(soName);
        } catch (Throwable ex) {
            FLog.e(TAG, "CopySOToReadWrite soName:" + soName + " ex:" + ex);
        }

        FLog.e(TAG, "CopySOToReadWrite Can't find SO " + soName);
        return false;
    }

    public static void LoadSO(String soName, Activity activity)
    {
        try {
            // The Activity must be stored before any path lookup, because GetApplibDirectory reads
            // it. The steps run in order: copy from the writable folder or else the APK, load from
            // the private directory, then delete the private copy.
            mCurrentActivity = activity;
            boolean hasSOInDynamicDownloadFolder = HasSOInDynamicDownloadFolder(soName);
            if (hasSOInDynamicDownloadFolder) {
                // 优先使用读写路径的so
                if (Utile.isDebug()) Utile.LogDebug(TAG, "dynamic load .so from RW folder");
                // The copy's result is not checked; LoadSOInApplib checks that the file exists
                // before loading.
                CopyDynamicDownloadFolderSO2Applib(soName);
            } else {
                // 读取APK中的so
                if (HasSOInAPK(soName)) {
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "dynamic load .so from APK folder");
                    CopyAPKSO2Applib(soName);
                } else {
                    if (Utile.isDebug()) Utile.LogError(TAG, "Can't find SO " + soName);
                    return;

                }
            }

            // 加载目录中的so
            LoadSOInApplib(soName);

            // 删除目录中的so
            DeleteApplib(soName);
        } catch (Throwable ex) {
            FLog.e(TAG, "LoadSO: " + soName + " soName:" + ex);
        }
    }

    /**
     * Creates the single instance on first use, taking the class lock only while it is still null.
     */
    public static DynamicSOLoader getInstance() {
        if (mInstance == null) {
            synchronized (DynamicSOLoader.class) {
                if (mInstance == null) {
                    mInstance = new DynamicSOLoader();
                }
            }
        }
        return mInstance;
    }


}
