/*
 * Acts as the launcher activity: it gets the process ready and then hands control to
 * MobaGameSplashActivity or MobaGameUnityActivity. Startup runs as a gated pipeline.
 * LoadDexFromAPK may load an extra dex on a worker thread, then onLoadDexCompleted or an 8-second
 * timeout calls CheckNextLoadStep, and only when every wait flag is clear does LoadAllPreFinished
 * parse the launch intent and start the next activity. Later intents go through onNewIntent, which
 * may wait for the dex thread before onNewIntentCompleted routes on the integer tag read from the
 * intent. Focus gains schedule a delayed relaunch runnable, and the crash flag set by
 * ShowErrorDialog turns most methods into no-ops.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Most entry points first check m_bIsApplicationCrashed and wrap their work in a catch that routes
 * to ShowErrorDialog. After the first failure, the activity therefore stops reacting, apart from
 * calling the required super lifecycle methods.
 */
public class MobaGameMainActivity extends Activity {
    /**
     * Static, so the last deep link written by ParseDeeplink or any other caller of SetDeepLinkUrl
     * is shared by all instances and read back through GetDeepLinkUrl; it can hold null because
     * SetDeepLinkUrl does not filter it.
     */
    private static String mDeepLinkUrl = "";
    /**
     * Only written and read through SetRunningSplashValue and GetRunningSplashValue; nothing in
     * this class reads it itself.
     */
    private static boolean mRunningSplash = false;

    //region PublicInit
    protected static MobaGameMainActivity mStaticActivity = null;

    /**
     * Created in LoadAllPreFinished on the main thread's looper, together with mkFocusTimeout.
     */
    protected Handler mkFinishHandler = null;
    /**
     * Stays null until LoadAllPreFinished runs, so focus changes before that point cannot schedule
     * mUnityStartRunable, and the removeCallbacks guards in onNewIntent and killMe are skipped.
     */
    protected Handler mkFocusTimeout = null;
    /**
     * Last focus value accepted by onWindowFocusChanged; the start runnable reads it 500 ms after
     * being posted to decide whether to relaunch.
     */
    protected boolean mHasFocus = false;
    /**
     * Created at most once by createUnityStartRunable while null, and set back to null when it
     * runs or when killMe runs, so one instance is pending on mkFocusTimeout at a time.
     */
    protected Runnable mUnityStartRunable = null;
    /**
     * Holds 0 until GetThemeStyle runs in onCreate; ChechBackGroundTransparent passes it to
     * setTheme.
     */
    protected int mThemeStyle = 0;
    /**
     * True from LoadDexFromAPK until onLoadDexCompleted or LoadAllPreFinished clears it. While it
     * is true, onNewIntent defers its work and a late dex completion is still accepted.
     */
    private boolean mIsLoadingDex = false;
    /**
     * Only one loader thread is started while this is non-null; LoadAllPreFinished resets it so a
     * later LoadDexFromAPK can start another.
     */
    private Thread mLoadingDexThread = null;
    /**
     * Non-null while a deferred onNewIntent is waiting; onNewIntentCompleted clears it. While it
     * is set, further intents update getIntent but start no second waiter.
     */
    private Thread mAsyncNewIntentThread = null;
    /**
     * One of the four gates CheckNextLoadStep requires to be false; it is cleared either by
     * completion or by the 8-second timeout.
     */
    private boolean mNeedWaitDexLoad = false;
    /**
     * Also a CheckNextLoadStep gate; while true, onWindowFocusChanged returns before scheduling
     * the start runnable.
     */
    protected boolean mNeedWaitExtrat = false;
    /**
     * Gate checked by CheckNextLoadStep; it is protected and nothing in this class sets it, so
     * other code decides when it holds the pipeline.
     */
    protected boolean mNeedWaitPercentFinished = false;
    /**
     * Gate checked by CheckNextLoadStep; like the other protected wait flags, it is not set in
     * this class.
     */
    protected boolean mNeedWaitSplashFinished = false;
    /**
     * Decided in onCreate from the locale and R.bool.show_next_splash; it selects
     * MobaGameSplashActivity instead of MobaGameUnityActivity at every launch point.
     */
    protected boolean mNeedShowSplash = false;
    //endregion
    //region PublicValue
    protected boolean m_bIsApplicationCrashed = false;
    /**
     * Makes ShowErrorDialog show only one dialog, and throw only once, until the dialog's button
     * clears it.
     */
    private boolean m_bIsErrorDialogShown = false;
    /**
     * Once set, it is never cleared in this class, so the storage warning appears at most once per
     * activity instance.
     */
    protected boolean m_bIsNoSpaceErrorShown = false;
    /**
     * True from the moment a focus gain posts the start runnable until that runnable runs or
     * onNewIntent cancels it. In between, onWindowFocusChanged ignores focus events entirely,
     * including updates to mHasFocus.
     */
    private boolean mIsFocusProcessing = false;
    //endregion
    //region Statics

    public static void SetDebug(boolean isDebug){
        // Only logs; the debug state used elsewhere comes from Utile.isDebug, not from this call.
        if(isDebug) Log.d("MobaGameMainActivity", "SetDebug: true");
    }

    //endregion
    //region Virtual
    protected int GetThemeStyle(){
        // Caches the theme in mThemeStyle as a side effect, because ChechBackGroundTransparent
        // reapplies the cached value rather than calling this method.
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        return android.R.style.Theme_Black_NoTitleBar_Fullscreen;
    }

    protected void ShowErrorDialog(String err){
        // The crash flag is set before the duplicate check, so even a repeated call disables the
        // guarded methods.
        m_bIsApplicationCrashed = true;
        if(true == m_bIsErrorDialogShown)
            return;
        // Null or empty messages get a fixed fallback text so the dialog is never blank.
        if(err == null || err.isEmpty())
            err = "Please restart game";
        // Release builds always show the generic text; the real error text is shown only when
        // Utile.isDebug is true.
        final String showMsg = Utile.isDebug() ? err : "Please restart game";
        m_bIsErrorDialogShown = true;

        // The dialog is posted to the UI thread because callers may run on other threads; the
        // throw below happens on the caller's thread without waiting for the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameMainActivity.this)
                    .setTitle("oops")
                    .setMessage(showMsg)
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The button only resets the shown flag, so a later error can show a
                            // new dialog and throw again.
                            m_bIsErrorDialogShown = false;
                        }
                    })
                    .show();
            }
        });

        // Reached only on the first call while no dialog is showing. The thrown exception escapes
        // the catch block that called this method, so none of that caller's later code runs.
        throw new RuntimeException("!!Sth wrong!!" + err);
    }

    /**
     * Public and callable from any thread; the dialog itself is built on the UI thread.
     */
    public void ShowNoSpaceError(){
        if(true == m_bIsNoSpaceErrorShown)
            return;

        m_bIsNoSpaceErrorShown = true;

        MobaGameMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FLog.e("MobaGameMainActivity", "ShowNoSpaceError Show No space left error!!!");
                new PromptDialog(MobaGameMainActivity.this)
                        .setDialogType(PromptDialog.DIALOG_TYPE_STORAGE_WARNING)
                        .setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                // Sends the user to the system internal-storage settings, then
                                // finishAffinity closes every activity of this task beneath it.
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                MobaGameMainActivity.this.startActivity(intent);
                                dialog.dismiss();
                                MobaGameMainActivity.this.finishAffinity();
                            }
                        }).show();
            }
        });
    }

    /**
     * Starts the dex step of the startup pipeline; whatever NeedImportDex returns, the method
     * always leads to CheckNextLoadStep, either directly or through onLoadDexCompleted, the
     * thread's posted callback or the timeout.
     */
    protected void LoadDexFromAPK(String info){
        // NeedImportDex returns false here, so without an override the code goes straight to
        // onLoadDexCompleted("NoNeedDex").
        mIsLoadingDex = this.NeedImportDex();
        if(info == null)
            info = "";
        FLog.d("MobaGameMainActivity", "LoadDexFromAPK, info: " + info + ", is loading dex: " + mIsLoadingDex);
        if(mIsLoadingDex == true){
            mNeedWaitDexLoad = true;
            // A second call while the loader thread exists sets the flags again but starts no new
            // thread or timeout.
            if(null == mLoadingDexThread) {
                try {
                    mLoadingDexThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Errors from the loader are logged and swallowed, so failure and
                                // success both continue to the completion callback.
                                AddtionDexLoader.Load(MobaGameMainActivity.this, "AdditionDex.apk");
                                if(Utile.isDebug()) {
                                    Log.d("MobaGameMainActivity", "LoadDexFromAPK, AddtionDexLoader Load Completed");
                                }
                            } catch (Throwable ex) {
                                if(Utile.isDebug()) {
                                    Log.e("MobaGameMainActivity", "LoadDexFromAPK, AddtionDexLoader Load Throwable: " + ex.toString());
                                }
                            }
                            // Completion is posted to the main looper so that flag changes and
                            // CheckNextLoadStep run on the same thread as the lifecycle callbacks.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After the timeout has already gone on to LoadAllPreFinished,
                                    // mIsLoadingDex is false and the late completion is dropped.
                                    if(mIsLoadingDex)
                                        onLoadDexCompleted("DexLoadCompleted");
                                }
                            });
                        }
                    }, "MobaGameMainActivity-AsyncLoadingDex");
                    mLoadingDexThread.start();
                    // Watchdog: after 8000 ms it clears only mNeedWaitDexLoad and lets the
                    // pipeline go on. mIsLoadingDex stays true until LoadAllPreFinished resets it,
                    // so a completion arriving before then still calls onLoadDexCompleted.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mIsLoadingDex){
                                FLog.e("MobaGameMainActivity", "LoadDexFromAPK, loading for too long time");
                                mNeedWaitDexLoad = false;
                                CheckNextLoadStep("LoadDexFromAPK-LongTime");
                            }
                        }
                    }, 8000);
                }
                catch (Throwable ex) {
                    // If the thread cannot be created or started, the step is treated as finished
                    // so startup is not blocked.
                    FLog.e("MobaGameMainActivity", "LoadDexFromAPK info:" + info + " ex:" + ex);
                    onLoadDexCompleted("Thread-Throwable");
                }
            }
        }
        else {
            onLoadDexCompleted("NoNeedDex");
        }

        if(Utile.isDebug()) {
            Log.d("MobaGameMainActivity", "LoadDexFromAPK, end");
        }
    }
    //endregion
    //region Life
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLog.i("MobaGameMainActivity", "onCreate");

        // The static reference is overwritten by each new instance, so it always points at the
        // most recently created one.
        MobaGameMainActivity.mStaticActivity = this;
        // Checks whether a process whose name contains "UnityKillsMe" is alive; if so, the splash
        // choice below is forced off.
        boolean unityIsRunning = MobaGameMainActivity.isServiceRunning(this);
        FLog.d("MobaGameMainActivity", "unityIsRunning:"+unityIsRunning);

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Example: with the flag on, ko-KR or ja-JP gives true, zh-TW or zh-HK gives true, zh-CN
        // gives false because the zh check replaces the ko/ja result, and en-US gives false.
        if(getResources().getBoolean(R.bool.show_next_splash)) {
            this.mNeedShowSplash = (language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("ja"));
            if(language.equals("zh")){
                this.mNeedShowSplash = (country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK"));
            }
        }
        FLog.d("MobaGameMainActivity", "mNeedShowSplash:" + mNeedShowSplash);
        if(unityIsRunning) mNeedShowSplash = false;

        Utile.checkAppReplacingState(this, true);

        // Must run before ChechBackGroundTransparent, which applies the mThemeStyle this call
        // stores.
        this.GetThemeStyle();
        this.ChechBackGroundTransparent();
        AndroidUtile.webviewSetPath(this);
    }

    /**
     * Final step of the pipeline, reached only through CheckNextLoadStep. It sets up the handlers,
     * records launch data and starts the next activity, unless the tag read from this activity is
     * 600.
     */
    private void LoadAllPreFinished(String from){
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            if (from == null)
                from = "";
            Log.d("MobaGameMainActivity", "LoadAllPreFinished, info: " + from);
            // Clearing mIsLoadingDex here ends any waiting onNewIntent thread loop and makes a
            // late dex completion a no-op.
            mIsLoadingDex = false;
            mLoadingDexThread = null;
            // Both handlers are bound to the calling thread's looper, which is the main thread on
            // every path into this method.
            mkFinishHandler = new Handler();
            mkFocusTimeout = new Handler();

            // Must run before the next activity is started, because the Send methods clear the
            // intent data this reads the deep link from.
            ParseDeeplink();

            int iMainType = Utile.GetBuddleTag(MobaGameMainActivity.this);
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "LoadAllPreFinished, tag: " + iMainType);
            }

            // The log labels 600 as MAIN_KILL; killMe finishes the activity and kills the process.
            if (iMainType == 600) {
                Log.d("MobaGameMainActivity", "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_KILL");
                killMe("LoadAllPreFinished-MAIN_KILL");
            } else {
                Log.d("MobaGameMainActivity", "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_START_UNITY");
                // Prepares the runnable that a later focus gain schedules through mkFocusTimeout,
                // so returning to this activity relaunches the game.
                MobaGameMainActivity.this.createUnityStartRunable("LoadAllPreFinished");
                // Closes older tasks of this package before starting the next activity, so only
                // the last one listed stays.
                MobaGameMainActivity.this.finishAndRemoveNoAvailableTask();
                if (mNeedShowSplash) {
                    // Forwards this activity's intent so its data URI and notification bundle
                    // reach the next activity as extras.
                    SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameSplashActivity.class, MobaGameMainActivity.this.getIntent());
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, MobaGameMainActivity.this.getIntent());
                }
            }
        }catch(Throwable ex){
            Log.e("MobaGameMainActivity", "LoadAllPreFinished, Throwable:" + ex.toString());
            // ShowErrorDialog sets the crash flag and throws, so any failure here leaves the
            // activity inert.
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * Clears both dex flags, then re-runs the gate check; the text in from only appears in logs.
     */
    private void onLoadDexCompleted(String from){
        mNeedWaitDexLoad = false;
        mIsLoadingDex = false;
        if(from == null)
            from = "";
        FLog.d("MobaGameMainActivity", "----onLoadDexCompleted----, info: " + from);
        CheckNextLoadStep("onLoadDexCompleted-"+from);
    }

    /**
     * Moves on only when all four wait flags are false. Otherwise it just logs which ones still
     * block, and the code that later clears a flag is expected to call this method again.
     */
    protected void CheckNextLoadStep(String from){
        if(false == mNeedWaitDexLoad && false == mNeedWaitExtrat && false == mNeedWaitSplashFinished && false == mNeedWaitPercentFinished){
            Log.d("MobaGameMainActivity", "CheckNextLoadStep, LoadAllPreFinished, info: "+from);
            LoadAllPreFinished(from);
        }
        else{
            if(true == mNeedWaitPercentFinished) {
                Log.d("MobaGameMainActivity", "CheckNextLoadStep, info: " + from + ", mNeedWaitPercentFinished is true");
            }
            if (true == mNeedWaitDexLoad){
                Log.d("MobaGameMainActivity", "CheckNextLoadStep, info: "+from+", mNeedWaitDexLoad is true");
            }
            if (true == mNeedWaitExtrat){
                Log.d("MobaGameMainActivity", "CheckNextLoadStep, info: "+from+", mNeedWaitExtrat is true");
            }
            if(true == mNeedWaitSplashFinished){
                Log.d("MobaGameMainActivity", "CheckNextLoadStep, info: "+from+", mNeedWaitSplashFinished is true");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Once crashed, super.onNewIntent is skipped as well and the intent is dropped.
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            super.onNewIntent(intent);
            // Replaces getIntent so that ParseDeeplink, the tag lookups on this activity and the
            // Send calls all see the new intent.
            MobaGameMainActivity.this.setIntent(intent);

            ChechBackGroundTransparent();

            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onNewIntent, begin, is loading dex: " + mIsLoadingDex);
            }

            // A new intent cancels a pending focus-triggered start and reopens focus handling, so
            // the intent's own routing decides what is launched.
            if (mkFocusTimeout != null && mUnityStartRunable != null) {
                try {
                    Log.d("MobaGameMainActivity", "onNewIntent, removeCallbacks");
                    mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                    mIsFocusProcessing = false;
                } catch (Throwable ex) {
                    Log.e("MobaGameMainActivity", "onNewIntent, removeCallbacks, Throwable: " + ex.toString());
                }
            }
            if (mIsLoadingDex) {
                if (null == mAsyncNewIntentThread) {
                    try {
                        mAsyncNewIntentThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls every 100 ms for at most 500 rounds, about 50 seconds, and
                                // stops early once mIsLoadingDex becomes false. The intent handled
                                // afterwards is the one this thread captured, even if newer ones
                                // arrived meanwhile.
                                for (int i = 0; mIsLoadingDex && i < 500; ++i) {
                                    Log.d("MobaGameMainActivity", "onNewIntent, waiting for AddtionDexLoader Load Complete...");
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable ex) {
                                        if (Utile.isDebug()) {
                                            Log.e("MobaGameMainActivity", "onNewIntent, sleep Throwable: " + ex.toString());
                                        }
                                    }
                                }
                                // Hands off to the main thread so onNewIntentCompleted runs
                                // alongside the lifecycle callbacks.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onNewIntentCompleted(intent);
                                    }
                                });
                            }
                        }, "MobaGameMainActivity-AsyncNewIntent");
                        mAsyncNewIntentThread.start();
                    } catch (Throwable ex) {
                        FLog.e("MobaGameMainActivity", "onNewIntent1, start Thread Throwable: " + ex);
                        // If the waiter cannot be started, the intent is handled immediately
                        // instead of being dropped.
                        onNewIntentCompleted(intent);
                    }
                }
            } else {
                onNewIntentCompleted(intent);
            }

            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onNewIntent, end");
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onNewIntent2 Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * Routes a new intent by the tag read from the intent itself: 0 or 2000 start the next
     * activity, 600 kills the process, tags strictly between 30000 and 30100 go through push
     * handling, and any other value starts the next activity after the re-extract check.
     */
    protected void onNewIntentCompleted(Intent intent){
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onNewIntentCompleted, begin");
            }
            // Cleared first so that a later intent that arrives while dex is still loading can
            // start a new waiter.
            mAsyncNewIntentThread = null;
            ParseDeeplink();
            PushNotification.getInstance().init(this);

            int iMainType = Utile.GetBuddleTag(intent);
            Log.d("MobaGameMainActivity", "onNewIntentCompleted, tag: " + iMainType);
            // Tag 0 takes the same path as 2000, only without the CheckNeedReExtractResources
            // test.
            if (iMainType == 0 || iMainType == 2000) {
                if (iMainType == 2000) {
                    Log.d("MobaGameMainActivity", "onNewIntentCompleted, tag: MobaGameActivityTags.UNITY_DESTROYED");
                    // CheckNeedReExtractResources returns false here; when an override returns
                    // true, nothing is launched from this branch.
                    if (true == MobaGameMainActivity.this.CheckNeedReExtractResources()) {
                        Log.d("MobaGameMainActivity", "onNewIntentCompleted, 1, CheckNeedReExtractResources...");
                        return;
                    }
                }
                MobaGameMainActivity.this.createUnityStartRunable("onNewIntentCompleted1");
                MobaGameMainActivity.this.finishAndRemoveNoAvailableTask();
                if (mNeedShowSplash) {
                    SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameSplashActivity.class, MobaGameMainActivity.this.getIntent());
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, MobaGameMainActivity.this.getIntent());
                }
            } else if (iMainType == 600) {
                Log.d("MobaGameMainActivity", "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_KILL");
                // Posted through runOnUiThread even though this already runs on the main thread,
                // so the kill happens after the current message finishes.
                MobaGameMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        killMe("onNewIntentCompleted-MAIN_KILL");
                    }
                });
            } else {
                // Example: 30001 and 30099 enter this branch, while 30000 and 30100 fall through
                // to the default launch.
                if ((iMainType > 30000) && (iMainType < 30100)) {
                    if (Utile.isDebug()) {
                        Log.d("MobaGameMainActivity", "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");
                    }
                    // Tags in range other than 30001, 30002 and 30003 do nothing inside
                    // PushNoticationProcess but still trigger the launch below.
                    PushNoticationProcess(intent);
                    if (mNeedShowSplash) {
                        // Push intents use tag 700 and forward no intent, so no deep link or
                        // notification data travels with them.
                        SendTag2Activity(MobaGameMainActivity.this, 700, MobaGameSplashActivity.class);
                    } else {
                        AndroidUtile.SetShowLogoSplash(true);
                        SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this, 700, MobaGameUnityActivity.class, null);
                    }
                } else {
                    if (true == CheckNeedReExtractResources()) {
                        Log.d("MobaGameMainActivity", "onNewIntentCompleted, 2, CheckNeedReExtractResources...");
                        return;
                    }
                    MobaGameMainActivity.this.createUnityStartRunable("onNewIntentCompleted2");
                    MobaGameMainActivity.this.finishAndRemoveNoAvailableTask();
                    if (mNeedShowSplash) {
                        SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameSplashActivity.class, MobaGameMainActivity.this.getIntent());
                    } else {
                        AndroidUtile.SetShowLogoSplash(true);
                        SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, MobaGameMainActivity.this.getIntent());
                    }
                }
            }
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onNewIntentCompleted, end");
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onNewIntentCompleted, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * Builds the focus-triggered start runnable only when none exists, so repeated calls from
     * different paths keep the first instance; the from text is only used in logs.
     */
    protected void createUnityStartRunable(String from){
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            if (mUnityStartRunable == null) {
                Log.d("MobaGameMainActivity", "createUnityStartRunable, from: " + from);
                mUnityStartRunable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable first removes itself and clears the field, so a later
                        // createUnityStartRunable call builds a fresh one and a later focus gain
                        // can schedule it.
                        if (MobaGameMainActivity.this.mUnityStartRunable != null) {
                            try {
                                Log.d("MobaGameMainActivity", "createUnityStartRunable, removeCallbacks");
                                MobaGameMainActivity.this.mkFocusTimeout.removeCallbacks(MobaGameMainActivity.this.mUnityStartRunable);
                                MobaGameMainActivity.this.mUnityStartRunable = null;
                            } catch (Throwable ex) {
                                Log.e("MobaGameMainActivity", "createUnityStartRunable, removeCallbacks, Throwable: " + ex.toString());
                            }
                        }

                        Log.d("MobaGameMainActivity", "createUnityStartRunable, run...");
                        // Re-reads the tag from this activity at run time, because killMe or a new
                        // intent may have changed it since the runnable was posted.
                        int iMainType = Utile.GetBuddleTag(MobaGameMainActivity.this);
                        if (iMainType == 600) {
                            Log.w("MobaGameMainActivity", "createUnityStartRunable, run, tag: MobaGameActivityTags.MAIN_KILL");
                            killMe("createUnityStartRunable-MAIN_KILL");
                            return;
                        }
                        // mHasFocus was frozen while mIsFocusProcessing was true, so this is the
                        // value from the focus gain that posted the runnable.
                        boolean hasFoc = MobaGameMainActivity.this.mHasFocus;
                        Log.d("MobaGameMainActivity", "createUnityStartRunable, run, hasFocus: " + hasFoc);

                        // Reopens focus handling before any return, so a return in the re-extract
                        // check still lets later focus events through.
                        MobaGameMainActivity.this.mIsFocusProcessing = false;
                        // Without focus nothing is launched; the runnable has already cleared
                        // itself, so a new one only exists after the next createUnityStartRunable
                        // call.
                        if (hasFoc) {
                            if (true == CheckNeedReExtractResources()) {
                                Log.d("MobaGameMainActivity", "createUnityStartRunable, run, CheckNeedReExtractResources...");
                                return;
                            }
                            MobaGameMainActivity.this.finishAndRemoveNoAvailableTask();
                            if (mNeedShowSplash) {
                                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameSplashActivity.class, MobaGameMainActivity.this.getIntent());
                            } else {
                                AndroidUtile.SetShowLogoSplash(true);
                                SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, MobaGameMainActivity.this.getIntent());
                            }
                        }
                    }
                };
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "createUnityStartRunable from:"+from+"ex:"+ex);
            ShowErrorDialog(ex.toString());
        }
    }

    @Override
    public void onStart() {
        // When crashed, only the required super call runs, because Android requires it and would
        // otherwise throw.
        if(true == m_bIsApplicationCrashed) {
            super.onStart();
            return;
        }

        try {
            super.onStart();
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onStart");
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onStart, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    @Override
    public void onResume() {
        if(true == m_bIsApplicationCrashed) {
            super.onResume();
            return;
        }

        try {
            super.onResume();
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onResume");
            }

            // Reapplies the theme and immersive flags on every resume, because the system bars may
            // have been shown while the activity was away.
            ChechBackGroundTransparent();
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onResume, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    @Override
    public void onPause() {
        if(m_bIsApplicationCrashed) {
            super.onPause();
            return;
        }

        try {
            super.onPause();
            if (Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onPause");
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onPause, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        if(true == m_bIsApplicationCrashed) {
            super.onDestroy();
            return;
        }

        try{
            super.onDestroy();
            if(Utile.isDebug()) {
                Log.d("MobaGameMainActivity", "onDestroy");
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onDestroy, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focus) {
        // Returns without calling super when crashed, unlike the other lifecycle overrides.
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            super.onWindowFocusChanged(focus);
            Log.d("MobaGameMainActivity", "onWindowFocusChanged, hasFocus: " + focus + ", mIsFocusProcessing: " + mIsFocusProcessing);
            // While a start runnable is pending, focus events are ignored, which stops rapid focus
            // changes from rescheduling it again and again.
            if (mIsFocusProcessing) {
                return;
            }
            mHasFocus = focus;
            if (focus) {
                // No restart is scheduled while waiting on extraction, though mHasFocus has
                // already been updated above.
                if (mNeedWaitExtrat)
                    return;

                ChechBackGroundTransparent();
                try {
                    if (mkFocusTimeout != null && mUnityStartRunable != null) {
                        Log.d("MobaGameMainActivity", "onWindowFocusChanged, removeCallbacks, mHasFocus: " + mHasFocus);
                        // Removing before posting keeps at most one pending copy; example: a gain
                        // at t=0 and another at t=300 ms, if allowed through, run the runnable
                        // once at t=800 ms.
                        mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                        mIsFocusProcessing = true;
                        mkFocusTimeout.postDelayed(mUnityStartRunable, 500);
                    }
                } catch (Throwable ex) {
                    FLog.e("MobaGameMainActivity", "onWindowFocusChanged removeCallbacks focus: " + focus + " Throwable: " + ex);
                }
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "onWindowFocusChanged focus:"+focus+" Throwable:"+ex);
            if(Utile.isDebug()) {
                // Focus errors only escalate to ShowErrorDialog in debug builds; release builds
                // just log them.
                ShowErrorDialog(ex.toString());
            }
        }
    }
    //endregion
    //region Methods

    protected void ChechBackGroundTransparent(){
        if(true == m_bIsApplicationCrashed)
            return;

        try{
            // Applies the theme cached by GetThemeStyle; before onCreate calls that, the value is
            // 0.
            setTheme(mThemeStyle);
            dismissSystemBar(true);
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "ChechBackGroundTransparent, Throwable:" + ex);
            if(Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Applies the immersive fullscreen flags from getSystemUiVisibility to the decor view, and
     * does nothing below KITKAT.
     */
    private void dismissSystemBar(boolean forceSet){
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            int uiOptions = 0;
            if (Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT)
                return;

            Log.d("MobaGameMainActivity", "dismissSystemBar, forceSet: "+forceSet);

            if(forceSet == true) {
                // When forced, the flags are first cleared to 0, so the comparison below always
                // differs and the full flag set is written again.
                this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }

            uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            int newUiOptions = getSystemUiVisibility();
            // Without force, it writes only when the current flags differ from the wanted set,
            // which avoids needless updates.
            if (newUiOptions != uiOptions || forceSet == true) {
                this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            }
        }catch(Throwable ex){
            Log.d("MobaGameMainActivity", "dismissSystemBar, forceSet: "+forceSet+"Throwable:"+ex);
            if(Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Handles only tags 30001 (create), 30002 (remove by name) and 30003 (remove all); every other
     * tag passes through with no effect.
     */
    protected void PushNoticationProcess(Intent intent){
        if(true == m_bIsApplicationCrashed)
            return;

        try {
            int iMainType = Utile.GetBuddleTag(intent);
            if (iMainType == 30001) {
                if (Utile.isDebug()) {
                    Log.d("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");
                }
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        if (Utile.isDebug()) {
                            Log.w("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
                        }
                        return;
                    }

                    // Converts every extra to its string form; null values are skipped and a key
                    // whose read fails is logged and left out, so one bad extra does not block the
                    // notification.
                    HashMap<String, String> metaData = new HashMap<String, String>();
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        try{
                            Object value = bundle.get(key);
                            if(value != null) metaData.put(key, value.toString());
                        }catch (Throwable ex){
                            if (Utile.isDebug()) {
                                Log.e("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, Throwable: " + ex.toString());
                            }
                        }

                    }
                    PushNotification.getInstance().createPushNotifacation(metaData);
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: " + ex.toString());
                    }
                }
            } else if (iMainType == 30002) {
                if (Utile.isDebug()) {
                    Log.d("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");
                }
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        if (Utile.isDebug()) {
                            Log.w("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
                        }
                        return;
                    }
                    // A missing PushName gives null, and that null is passed to
                    // removePushNotifacation unchanged.
                    String name = bundle.getString("PushName");
                    PushNotification.getInstance().removePushNotifacation(name);
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Throwable: " + ex.toString());
                    }
                }
            } else if (iMainType == 30003) {
                if (Utile.isDebug()) {
                    Log.d("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");
                }
                try {
                    PushNotification.getInstance().removeAllNotifacation();
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e("MobaGameMainActivity", "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, Throwable: " + ex.toString());
                    }
                }
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "PushNoticationProcess exception:" + ex);
            if(Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Ends the app: cleanup through Utile.onExit, cancelling the pending start, finishing the
     * activity, then killing the process. It does nothing once the crash flag is set.
     */
    protected void killMe(String info){
        if(info == null) info = "";
        Log.d("MobaGameMainActivity", "killMe1, info: "+info+", m_bIsApplicationCrashed: "+m_bIsApplicationCrashed);
        if(m_bIsApplicationCrashed)
            return;

        try {
            Utile.onExit(MobaGameMainActivity.this);

            Intent intent = MobaGameMainActivity.this.getIntent();
            if (intent != null)
                intent.putExtra("__ACTIVITY_TAG_", -1);

            if (mkFocusTimeout != null && mUnityStartRunable != null) {
                Log.d("MobaGameMainActivity", "killMe: removeCallbacks");
                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
            }
            // Cleared even when no handler exists, so createUnityStartRunable could build a new
            // one if the process survived.
            mUnityStartRunable = null;

            MobaGameMainActivity.this.finish();
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable ex) {
                Log.e("MobaGameMainActivity", "killMe, killProcess, Throwable: " + ex);
            }
        }catch(Throwable ex){
            FLog.e("MobaGameMainActivity", "killMe info:"+info+" Throwable:"+ex);
            if(Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Gathers this package's tasks in the order getAppTasks returns them and finishes all but the
     * last. Example: with three matching tasks, indices 0 and 1 are finished and 2 is kept; with
     * one task, nothing is finished.
     */
    protected void finishAndRemoveNoAvailableTask() {
        if(m_bIsApplicationCrashed)
            return;

        try
        {
            final ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            List<ActivityManager.AppTask> toBeRemove = null;
            for(ActivityManager.AppTask task:tasks)
            {
                // Tasks with no origActivity are never added, so they are never finished here.
                if(task.getTaskInfo().origActivity != null && task.getTaskInfo().origActivity.getPackageName().equals(this.getPackageName()))
                {
                    if(toBeRemove == null)
                        toBeRemove = new ArrayList<ActivityManager.AppTask>();
                    toBeRemove.add(task);
                }
            }

            // keep the last task of this package, finish the others
            if(toBeRemove != null)
            {
                for(int i = 0; i <toBeRemove.size()-1; ++i)
                {
                    try{
                        // Each removal is tried on its own, so one failing task does not stop the
                        // others.
                        toBeRemove.get(i).finishAndRemoveTask();
                    }catch(Throwable ex){
                        if (Utile.isDebug()) {
                            Log.e("MobaGameMainActivity", "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + ex.toString());
                        }
                    }
                }
            }
        }catch(Throwable ex){
            // The outer failure is only logged in debug builds; ShowErrorDialog is reached only if
            // that logging itself throws.
            try {
                if (Utile.isDebug()) {
                    Log.e("MobaGameMainActivity", "finishAndRemoveNoAvailableTask, Throwable: " + ex.toString());
                }
            }catch (Throwable second){
                FLog.e("MobaGameMainActivity", "finishAndRemoveNoAvailableTask exception:" + second);
                if(Utile.isDebug()) {
                    ShowErrorDialog(second.toString());
                }
            }
        }
    }

    /**
     * Returns false here, so every caller always goes on to launch; because it is protected, an
     * override can return true to stop a launch at each call site.
     */
    protected boolean CheckNeedReExtractResources(){
        return false;
    }

    /**
     * Copies launch data from getIntent into shared state: the data URI as the deep link, the
     * notification name from the NotificationClickReceiver bundle, and all extras as one JSON
     * string.
     */
    private void ParseDeeplink(){
       Intent intent = this.getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
                // The deep link is only overwritten when a URI is present, so an intent with no
                // data keeps the previous value.
                SetDeepLinkUrl(uri.toString());
            }
            Bundle hasExtra = intent.getBundleExtra("NotificationClickReceiver-bundle");
            // Stays empty when there are no extras or the JSON build fails, and setLaunchExtras
            // below then receives the empty string, replacing earlier extras.
            String strExtras = "";
            if(hasExtra != null) {
                String name = hasExtra.getString("name", "");
                if (Utile.isDebug()) {
                    Utile.LogDebug("NotificationClickReceiver", "MobaGameMainActivity, ParseDeeplink, hasExtra: " + name);
                }
                PushNotification.getInstance().setLaunchNotification(name);
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String string = intent.getStringExtra("message_body");
                String strFrom = intent.getStringExtra("from");
                if (Utile.isDebug()) {
                    Log.e("MobaGameMainActivity", "ParseDeeplink, extras: " + string + "," + strFrom);
                }
                Set<String> set = bundle.keySet();
                if(set.size() > 0) {
                    Map valueMap = new HashMap();
                    for(String key : set) {
                        if(Utile.isDebug()) {
                            Log.d("MobaGameMainActivity", "ParseDeeplink, extras, key: "+key+", value: "+bundle.get(key));
                        }
                        try {
                            // A null extra value throws on toString; the catch skips that key so
                            // the other keys still reach the JSON.
                            valueMap.put(key, bundle.get(key).toString());
                        } catch (Throwable ex) {
                            if (Utile.isDebug()) {
                                Utile.LogError("MobaGameMainActivity", "ParseDeeplink, extras, Throwable: " + ex.toString());
                            }
                        }
                    }
                    try {
                        JSONObject obj = new JSONObject(valueMap);
                        strExtras = obj.toString();
                    } catch (Throwable ex) {
                        if (Utile.isDebug()) {
                            Utile.LogError("MobaGameMainActivity", "ParseDeeplink, extras, JSONObject, Throwable: " + ex.toString());
                        }
                    }
                }
            }
            PushNotification.getInstance().setLaunchExtras(strExtras);
        }
    }

    // immersive fullscreen flags
    private int getSystemUiVisibility(){
        // Combines six View flags for sticky immersive fullscreen: navigation and status bars
        // hidden, and the layout drawn behind them with stable insets.
        int uiOptions = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        uiOptions |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        return uiOptions;
    }

    protected boolean NeedImportDex() {
        // Returns false here, so LoadDexFromAPK skips the loader thread; because it is protected,
        // an override can turn dex loading on.
        return false;
    }

    public static String GetDeepLinkUrl(){
        // Returns whatever was last stored, which may be empty, null or a link from an earlier
        // intent.
        return MobaGameMainActivity.mDeepLinkUrl;
    }

    public static void SetDeepLinkUrl(String url){
        // Only logs when the url is non-null, but stores null as well.
        if(url != null) Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: "+url);
        MobaGameMainActivity.mDeepLinkUrl = url;
    }

    //endregion
    /*************************************static method********************************************/
    public static void SendTag2Activity(Activity currAct, int tag, Class<?> toClass) {
        // Same as SendTag2ActivityWithIntent with no source intent, so no deep link or
        // notification data is forwarded.
        SendTag2ActivityWithIntent(currAct, tag, toClass, null);
    }

    public static void SendTag2ActivityWithIntent(Activity currAct, int tag, Class<?> toClass, Intent _intent) {
        try {
            FLog.d("MobaGameMainActivity", "SendTag2ActivityWithIntent: cls:" + toClass.getName() + " tag:" + tag);
            // Tags 6000 and 600 start nothing and instead call finishAffinity on
            // MobaGameUnityActivity.mStaticActivity; every other tag starts toClass.
            if (tag == 6000 || tag == 600) {
                Log.d("FinishActivity:", "UNITY_KILL");
                MobaGameUnityActivity.mStaticActivity.finishAffinity();
            } else {
                Intent intent = new Intent(currAct, toClass);
                // The tag is carried in the __ACTIVITY_TAG_ extra, the same key killMe overwrites
                // with -1.
                intent.putExtra("__ACTIVITY_TAG_", tag);

                if(null != _intent) {
                    Uri uri = _intent.getData();
                    // The source intent's data is cleared after being copied, so a later forward
                    // of the same intent does not send the link again. If there is no data, an
                    // existing __DEEP_LINK_TAG_ extra is forwarded instead.
                    _intent.setData(null);
                    if(uri != null)
                        intent.putExtra("__DEEP_LINK_TAG_", uri.toString());
                    else if(_intent.hasExtra("__DEEP_LINK_TAG_"))
                        intent.putExtra("__DEEP_LINK_TAG_", _intent.getStringExtra("__DEEP_LINK_TAG_"));
                    Bundle hasExtra = _intent.getBundleExtra("NotificationClickReceiver-bundle");
                    if(hasExtra != null) {
                        String name = hasExtra.getString("name", "");
                        if (Utile.isDebug()) {
                            Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + name);
                        }
                        PushNotification.getInstance().setLaunchNotification(name);
                    }
                }
                // The splash target is matched by class name: it is brought to the front without
                // animation using startActivityIfNeeded, while other targets start as single-top
                // in a new task.
                if (toClass.getName().contains("MobaGameSplashActivity")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    currAct.startActivityIfNeeded(intent, 0);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    currAct.startActivity(intent);
                }
            }
        } catch (Throwable ex) {
            // Failures here are only logged, never passed to ShowErrorDialog, so a failed launch
            // leaves the caller running.
            FLog.e("MobaGameMainActivity", "StartActivity: cls:" + toClass.getName() + "tag:" + tag + " ex:" + ex);
            if(Utile.isDebug()) {
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + ex.toString());
            }
        }
    }

    /**
     * Like SendTag2ActivityWithIntent but always starts toClass with the SHOW_SPLASH marker, has
     * no kill-tag branch, adds CLEAR_TOP for non-splash targets, and forwards the deep link only
     * from the intent's data URI.
     */
    public static void SendTag2ActivityWithIntentSplash(Activity currAct, int tag, Class<?> toClass, Intent _intent) {
        try {
            FLog.d("MobaGameMainActivity", "SendTag2ActivityWithIntentSplash: cls:" + toClass.getName() + " tag:" + tag);
            Intent intent = new Intent(currAct, toClass);
            intent.putExtra("__ACTIVITY_TAG_", tag);
            intent.putExtra("__SHOW_SPLASH_TAG", "SHOW_SPLASH");

            if (null != _intent) {
                Uri uri = _intent.getData();
                // Clearing the data here means that, in onNewIntentCompleted, a second launch
                // using the same getIntent no longer carries the link.
                _intent.setData(null);

                if (uri != null)
                    intent.putExtra("__DEEP_LINK_TAG_", uri.toString());

                Bundle hasExtra = _intent.getBundleExtra("NotificationClickReceiver-bundle");
                if (hasExtra != null) {
                    String name = hasExtra.getString("name", "");
                    if (Utile.isDebug()) {
                        Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + name);
                    }
                    PushNotification.getInstance().setLaunchNotification(name);
                }
            }

            if (toClass.getName().contains("MobaGameSplashActivity")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currAct.startActivityIfNeeded(intent, 0);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                currAct.startActivity(intent);
            }
        } catch (Throwable ex) {
            FLog.d("MobaGameMainActivity", "SendTag2ActivityWithIntentSplash: cls:" + toClass.getName() + " tag:" + tag + " ex:" + ex);
            if (Utile.isDebug()) {
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + ex.toString());
            }
        }
    }

    /**
     * Returns true as soon as any running process name contains "UnityKillsMe"; a null process
     * list from ActivityManager counts as not running.
     */
    public static boolean isServiceRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        if(processInfoList == null){
            Log.d("MobaGameMainActivity","processInfoList is null!");
            return false;
        }

        for(ActivityManager.RunningAppProcessInfo serviceInfo : processInfoList){
            Log.d("MobaGameMainActivity", "processName:" + serviceInfo.processName +","+ serviceInfo.importance +","+ serviceInfo.pid);
            // The match is a substring test, so any process name that includes the text counts.
            if(serviceInfo.processName.contains("UnityKillsMe")){
                Log.d("MobaGameMainActivity", "UnityKillsMe is running!");
                return true;
            }
        }
        return false;
    }

    public static void SetRunningSplashValue(boolean value){
        // Plain static setter with no synchronization; the value is shared by all instances.
        mRunningSplash = value;
    }

    public static boolean GetRunningSplashValue(){return mRunningSplash;}
}
