// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: an Activity that makes
// itself UnityPlayer.currentActivity and passes the launching intent's "unity" extra through
// updateUnityCommandLineArguments, keeping the resulting command line.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    /** The command line the engine would start with. */
    public String unityCommandLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        unityCommandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
