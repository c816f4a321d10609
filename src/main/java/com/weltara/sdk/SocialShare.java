/*
 * Builds ACTION_SEND or ACTION_SEND_MULTIPLE intents with subject, text and optional stream URIs.
 * It launches them on the UI thread from ActivityUtil's current activity, using request code
 * REQUEST_CODE_SHARE. The singleton's constructor registers one IOnActivityResult that forwards
 * only that request code to SocialShareManager.onActivityResult. mPending is set after a launch
 * succeeds and cleared by this class's onActivityResult.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts share intents from the current activity, for a result. channel is the package of the
 * app to share to; an empty channel lets the user choose. The result comes back through
 * ActivityEventListener to SocialShareManager.onActivityResult.
 */
public class SocialShare {
    private static final String TAG = "SocialShare";
    /**
     * Marks share launches; the registered result listener ignores every other request code.
     */
    public static final int REQUEST_CODE_SHARE = 0x5A1E;

    private static SocialShare mInstance = null;
    private static boolean mDebug = false;

    private final Context mContext;
    private boolean mPending = false;

    private SocialShare(Context context) {
        mContext = context;
        // Registered once per instance, and getInstance creates only one instance, so each result
        // is forwarded once.
        ActivityEventListener.RegisterOnActivityResult(new IOnActivityResult() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == REQUEST_CODE_SHARE) {
                    SocialShareManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
    }

    /**
     * Later calls ignore their context argument and return the first instance, which keeps the
     * first caller's context.
     */
    public static synchronized SocialShare getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SocialShare(context);
        }
        return mInstance;
    }

    /**
     * Only gates the debug log in onActivityResult.
     */
    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    public void shareText(String channel, String title, String content) {
        Intent intent = newIntent(Intent.ACTION_SEND, "text/plain", title, content);
        start(channel, title, intent);
    }

    public void shareSingleImage(String channel, String title, String content, String imagePath) {
        Intent intent = newIntent(Intent.ACTION_SEND, "image/*", title, content);
        intent.putExtra(Intent.EXTRA_STREAM, toUri(imagePath));
        start(channel, title, intent);
    }

    /**
     * A null list shares no image.
     */
    public void shareMultipleImage(String channel, String title, String content, List<String> imagePaths) {
        // Each path becomes one URI; a null path adds a null entry to the list.
        Intent intent = newIntent(Intent.ACTION_SEND_MULTIPLE, "image/*", title, content);
        ArrayList<Uri> uris = new ArrayList<>();
        if (imagePaths != null) {
            for (String path : imagePaths) {
                uris.add(toUri(path));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        start(channel, title, intent);
    }

    public void shareVideo(String channel, String title, String content, String videoPath) {
        Intent intent = newIntent(Intent.ACTION_SEND, "video/*", title, content);
        intent.putExtra(Intent.EXTRA_STREAM, toUri(videoPath));
        start(channel, title, intent);
    }

    /**
     * Ends the pending share.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDebug) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", pending: " + mPending);
        }
        // Cleared for any result, whatever the result code.
        mPending = false;
    }

    private static Intent newIntent(String action, String type, String title, String content) {
        Intent intent = new Intent(action);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // Requests read permission on the intent's URIs for the receiving app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * A path with a scheme (content://, file://) is used as given; a plain path is a file.
     */
    private static Uri toUri(String path) {
        if (path == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(path));
    }

    /**
     * Runs later on the UI thread, so the chooser or package is applied and the launch happens
     * there, not in the caller.
     */
    private void start(final String channel, final String title, final Intent intent) {
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the context only when it is itself an Activity. With neither, the
                // share is logged and dropped and mPending stays unchanged.
                Activity activity = ActivityUtil.getInstance().getCurrentActivity();
                if (activity == null && mContext instanceof Activity) {
                    activity = (Activity) mContext;
                }
                if (activity == null) {
                    Log.e(TAG, "share, no current activity");
                    return;
                }
                Intent target = intent;
                // A null or empty channel wraps the intent in a chooser titled with title.
                // Otherwise setPackage limits delivery to that app; if no activity there handles
                // it, startActivityForResult throws and the error is logged.
                if (channel == null || channel.isEmpty()) {
                    target = Intent.createChooser(intent, title);
                } else {
                    intent.setPackage(channel);
                }
                try {
                    activity.startActivityForResult(target, REQUEST_CODE_SHARE);
                    // Set only after the launch call returns without throwing.
                    mPending = true;
                } catch (Throwable t) {
                    Log.e(TAG, "share, channel: " + channel + ", Throwable: " + t);
                }
            }
        });
    }
}
