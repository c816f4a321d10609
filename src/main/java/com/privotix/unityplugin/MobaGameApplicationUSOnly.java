/*
 * Application class that, in attachBaseContext, reads a JSON switch file from the app's external
 * files directory to set an example flag and the FLog upload switch. It then initializes the Play
 * Games and Firebase SDKs in onCreate when their classes are present, and starts FLog after that.
 * attachBaseContext runs before onCreate, so the upload switch is already set when FLog.Init is
 * called. Failures while reading the switches are logged, not thrown.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.PlayGamesSdk;
import com.google.firebase.FirebaseApp;
import com.weltara.sdk.flog.FLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class MobaGameApplicationUSOnly extends Application {

    public static final String TAG = "MobaGameApplicationUSOnly";
    public static final String FEATURE_FILENAME = "feature.json";
    public static final String FEATURE_KEY_EXAMPLE_ENABLE = "@Example";
    public static final String FEATURE_SWITCH_ON = "1";

    private boolean mExample = false;

    @Override
    public void onCreate() {
        super.onCreate();
        InitSdks();
        FLog.Init(this);
    }

    private void InitSdks() {
        try {
            // Class.forName probes for the SDK first, so a build without it lands in the catch
            // instead of calling a missing class.
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            PlayGamesSdk.initialize(this);
        } catch (ClassNotFoundException e) {
            /*Can't find Google Play Games SDK, so it seems Google Play Games Service
            doesn't ship in this APK*/
        }
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            FirebaseApp.initializeApp(this);
        } catch (ClassNotFoundException e) {
            /*Can't find Firebase SDK, so it seems Firebase Service
            doesn't ship in this APK*/
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.i(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // exception that follows is caught below and the switches keep their defaults.
            File extFile = base.getExternalFilesDir("");
            // The result is "<external files dir>/dragon2019/feature.json".
            String filePath = extFile.getAbsolutePath() + "/dragon2019/" + FEATURE_FILENAME;
            CheckFeature(filePath);
            if (mExample) {
                DoExample();
            }
        } catch (Exception e) {
            Log.e(TAG, "attachBaseContext Error", e);
        }
    }

    private void CheckFeature(String filePath) {
        Log.i(TAG, "CheckFeature ");
        // Reset first so that a missing or unreadable file leaves the example off.
        mExample = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.w(TAG, "Feature File Not Exists! " + filePath);
                return;
            }
            StringBuilder contentBuilder = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String str;
            while ((str = br.readLine()) != null) {
                contentBuilder.append(str).append('\n');
            }
            br.close();
            // A file such as {"@Example":"1","@JavaFLogUpload":"0"} turns the example on and FLog
            // upload off; any value whose string form is not "1" counts as off.
            JSONObject json = new JSONObject(contentBuilder.toString());
            if (json.has(FEATURE_KEY_EXAMPLE_ENABLE)) {
                mExample = FEATURE_SWITCH_ON.equals(json.getString(FEATURE_KEY_EXAMPLE_ENABLE));
                Log.i(TAG, "Feature Example:" + mExample);
            }
            String UploadKey = "@JavaFLogUpload";
            if (json.has(UploadKey)) {
                // Written only when the key is present; otherwise FLog keeps its own value.
                FLog.UploadEnabled = FEATURE_SWITCH_ON.equals(json.getString(UploadKey));
                Log.i(TAG, "Feature JavaFLogUpload:" + FLog.UploadEnabled);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "CheckFeature Error", e);
        }
    }

    private void DoExample() {
        //Do your example in here
    }

}
