// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: keeps the current activity and
// logs and records every message sent to a Unity object, so tests can read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, oldest first; tests read and clear it. */
    public static final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    public static final class Message {
        public final String object;
        public final String method;
        public final String text;

        Message(String object, String method, String text) {
            this.object = object;
            this.method = method;
            this.text = text;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + text + ")";
        }
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.d("Unity", "UnitySendMessage " + obj + "." + method + ": " + msg);
        messages.add(new Message(obj, method, msg));
    }
}
