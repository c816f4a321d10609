/*
 * Static helpers for the Unity side: emulator and root heuristics, a Bluetooth audio connection
 * probe, recursive conversion of org.json trees into plain Maps and Lists, and copying one asset
 * to a file path. CheckEmulator runs three independent tests in turn and returns on the first hit,
 * and an exception in any test counts as no evidence. None of the helpers keeps state between
 * calls.
 */
package com.privotix.unityplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.weltara.sdk.flog.FLog;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private final static String TAG = "MobaGame-Utils";
    private static final boolean mDebug = false;

    public static boolean CheckEmulatorBuild(Context context)
    {
        // True when any one of these Build fields holds a generic default value.
        return  ("unknown".equals(Build.BOARD)
                || "unknown".equals(Build.BOOTLOADER)
                || "generic".equals(Build.BRAND)
                || "generic".equals(Build.DEVICE)
                || "sdk".equals(Build.MODEL)
                || "sdk".equals(Build.PRODUCT)
                || "goldfish".equals(Build.HARDWARE)
                || "unknown".equals(Build.SERIAL));
    }

    public static boolean CheckCpuInfo()
    {
        String cpuInfo = "";
        try{
            // The cpuinfo text is read through cat, joined without separators and lowercased so
            // 'Intel' and 'AMD' both match. An IOException leaves the text empty, and the result
            // is then false.
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            Process process = processBuilder.start();
            StringBuffer sb = new StringBuffer();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"))) {
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    sb.append(readLine);
                }
            } finally {
                // The process is destroyed even when reading fails.
                process.destroy();
            }
            cpuInfo = sb.toString().toLowerCase();

        }catch (IOException ex){

        }
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    public static boolean CheckEmulatorFiles()
    {
        String[] known_files = {
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };

        for (int i = 0; i < known_files.length; i++) {
            String base_path = known_files[i];
            File qemu_file = new File(base_path);
            // Any single one of these paths existing is enough.
            if (qemu_file.exists()) {
                return true;
            }
        }

        return false;
    }

    public static boolean CheckEmulator()
    {
        // Each test is wrapped separately, so one that throws does not stop the later ones.
        try {
            if (CheckEmulatorBuild(UnityPlayer.currentActivity))
                return true;
        } catch (Throwable ex) {}

        try {
            if (CheckEmulatorFiles())
                return true;
        } catch (Throwable ex) {}

        try {
            if (CheckCpuInfo())
                return true;
        } catch (Throwable ex) {}

        return false;
    }

    public static int GetBluetoothState() {
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();

        // The result codes follow the order of the checks: -2 without an adapter, -3 when
        // isEnabled throws, and -1 when Bluetooth is off.
        if(blueadapter == null) return -2;

        boolean bAvailable = false;

        try
        {
            bAvailable = blueadapter.isEnabled();
        }
        catch(Throwable t)
        {
            return -3;
        }

        if(!bAvailable)
            return -1;

        int state;
        try
        {
            // Profiles are tried in the order A2DP, headset, health, and the first one that is
            // connected or connecting returns its state constant. For example, a connected headset
            // with A2DP disconnected returns STATE_CONNECTED. Otherwise, or on an exception, the
            // result is 0.
            state = blueadapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING)
                return state;

            state = blueadapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING)
                return state;

            state = blueadapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING)
                return state;
        } catch (Throwable t)
        {
            return 0;
        }
        return 0;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // Compared by reference with JSONObject.NULL, which yields an empty map instead of being
        // walked.
        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        // Nested arrays and objects are converted recursively, so the result holds only Maps,
        // Lists and leaf values.
        Iterator keysItr = jsonObject.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = jsonObject.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            // Element order is kept, and nested values are converted the same way as in toMap.
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static boolean isRoot() {
        // Root is reported when su exists at either path and its listing shows an execute or
        // setuid bit for the owner.
        File su1 = new File("/system/bin/su");
        if (su1.exists() && isExecutable("/system/bin/su")) {
            return true;
        } else {
            File su2 = new File("/system/xbin/su");
            if (su2.exists() && isExecutable("/system/xbin/su")) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // get the result
            String str = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            Log.i(TAG, String.valueOf(str));
            // Only the first line of 'ls -l' output is read. For '-rwsr-xr-x' the character at
            // index 3 is 's', and for '-rwxr-xr-x' it is 'x'. A missing file prints nothing on
            // standard output, so str is null and the result is false.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    public static boolean CopyAsset(AssetManager assetMgr, String fromAssetPath, String toPath, String filename) {
        String toFilePath = toPath + '/' + filename;

        try {
            File dir = new File(toPath);
            // A failure to create the directory is only logged, and the copy below is still
            // attempted.
            if(!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FLog.e(TAG, "CopyAsset error1 fromAssetPath: " + fromAssetPath + ", toPath: " + toFilePath + " err:" + e);
        }

        // Open the asset as the input stream; both streams are closed on every path
        try (InputStream myInput = assetMgr.open(fromAssetPath)) {
            File outDir = new File(toFilePath);
            // FileOutputStream truncates, so an existing file at the target is overwritten.
            outDir.createNewFile();

            // Open the target file as the output stream, and transfer bytes from the input file
            try (OutputStream myOutput = new FileOutputStream(toFilePath)) {
                copyFile(myInput, myOutput);
            }
        } catch (Exception e) {
            // Any failure to open, create or copy is logged and reported as false.
            e.printStackTrace();
            FLog.e(TAG, "CopyAsset error2 fromAssetPath: " + fromAssetPath + ", toPath: " + toFilePath + " err:" + e);
            return false;
        }

        return true;
    }

    static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1, then flushes, and leaves closing the
        // streams to the caller.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

}
