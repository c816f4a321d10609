/*
 * Runs on the looper it is given and turns Z7Extractor's message codes into calls on
 * MobaGameMainActivityWithExtractor, so the extraction thread never touches the activity itself.
 * Codes it does not know are ignored.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.weltara.sdk.flog.FLog;

/**
 * Hands the steps that Z7Extractor.StartExtract posts to the launcher activity.
 */
public class ExtractProgressHandler extends Handler {
    private static final String TAG = "ExtractProgressHandler";
    private final MobaGameMainActivityWithExtractor mActivity;

    public ExtractProgressHandler(Looper looper, MobaGameMainActivityWithExtractor activity) {
        super(looper);
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Z7Extractor.MSG_START:
                FLog.d(TAG, "extract start");
                break;
            case Z7Extractor.MSG_FILE_NUM:
                // arg1 holds the number of archive entries, folders included.
                mActivity.SetExtractTotalCount(msg.arg1);
                break;
            case Z7Extractor.MSG_PROGRESS:
                // obj holds the name of the entry just written.
                mActivity.SetExtractorProgress((String) msg.obj);
                break;
            case Z7Extractor.MSG_SUCCEED:
                FLog.d(TAG, "extract succeed");
                mActivity.SetExtractorFinished();
                break;
            case Z7Extractor.MSG_ERROR:
                // arg1 is 1 for an I/O failure and 2 for anything else; obj is the exception text.
                FLog.e(TAG, "extract error: " + msg.arg1 + ", " + msg.obj);
                mActivity.SetExtractorError((String) msg.obj);
                break;
            default:
                break;
        }
    }
}
