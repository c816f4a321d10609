/*
 * Starts MobaGameApplicationUSOnly by hand, attached and created as the system does, and checks
 * what its onCreate sets up: Play Games, Firebase bound to the test application, the FLog file
 * log, and feature switches read from feature.json under external files. A switch is on only for
 * exactly "1", so "true" turns it off. A missing key leaves FLog.UploadEnabled as it was.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGamesSdk;
import com.google.firebase.FirebaseApp;
import com.weltara.sdk.flog.FLog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class StartAppTest extends StartBase {

    /** A new application, attached and created as the system does, with this feature file. */
    private MobaGameApplicationUSOnly start(String feature) throws Exception {
        if (feature != null) {
            // The file must exist before onCreate, which reads it while starting; with null no
            // file is written here.
            File file = new File(app.getExternalFilesDir(""), "dragon2019/feature.json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), feature.getBytes("UTF-8"));
        }
        MobaGameApplicationUSOnly application = new MobaGameApplicationUSOnly();
        application.attachBaseContext(app);
        application.onCreate();
        return application;
    }

    private boolean example(String feature) throws Exception {
        return ReflectionHelpers.getField(start(feature), "mExample");
    }

    @Test
    public void startStartsPlayGamesFirebaseAndFLog() throws Exception {
        assertTrue(app instanceof MobaGameApplicationUSOnly);
        // Cleared first so the next assertion shows this onCreate did the Play Games init, not an
        // earlier test.
        ReflectionHelpers.setStaticField(PlayGamesSdk.class, "sInitialized", false);
        File log = new File(app.getFilesDir(), "flog.log");
        log.delete();
        start(null);
        assertTrue((Boolean) ReflectionHelpers.getStaticField(PlayGamesSdk.class, "sInitialized"));
        assertSame(app, FirebaseApp.getInstance().getApplicationContext());
        FLog.i("StartAppTest", "logged");
        // Flushed before reading so the line just logged is in the file.
        FLog.flush();
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("StartAppTest: logged"));
    }

    @Test
    public void featureSwitchesAreOnOnlyForOne() throws Exception {
        // UploadEnabled is static and outlives the test, so it is put back in finally.
        boolean upload = FLog.UploadEnabled;
        try {
            assertTrue(example("{\"@Example\":\"1\",\"@JavaFLogUpload\":\"1\"}"));
            assertTrue(FLog.UploadEnabled);
            assertFalse(example("{\"@Example\":\"true\"}"));
            assertTrue("kept when the key is absent", FLog.UploadEnabled);
            assertFalse(example("{\"@Example\":\"0\",\"@JavaFLogUpload\":\"true\"}"));
            assertFalse(FLog.UploadEnabled);
        } finally {
            FLog.UploadEnabled = upload;
        }
    }
}
