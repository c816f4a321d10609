/*
 * Starts and hosts the Unity player, but first runs startup checks. onCreate sets up logging and
 * reporting, then kills its own process if a resource archive exists without its extraction marker
 * file, or if IL2CPP setup returns a negative code; otherwise it records deep-link data and may
 * show a fading splash overlay. The static mStaticActivity, set in onCreate and cleared in
 * onDestroy, lets static entry points such as CopySOToAppLib and StopSplashScreenFromCSharp reach
 * the live instance. Lifecycle callbacks feed a LifecycleRegistry, and after ShowErrorDialog sets
 * m_bIsApplicationCrashed most of them skip their own work. Restart and kill tags that arrive
 * through onNewIntent both end in killMe.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.weltara.sdk.activityEvents.IOnRequestPermissionsResult;
import com.weltara.sdk.flog.FLog;
import com.weltara.sdk.permission.Permission;
import com.weltara.unityplugin.FacebookManager;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, LifecycleOwner {

    private final static String TAG = "MobaGameUnityActivity";

    /**
     * Gates this class's verbose logging, separately from Utile.isDebug(); it is static, so
     * SetDebug changes it for every instance at once.
     */
    private static boolean DEBUG = false;
    /**
     * True while a delayed system-bar hide is pending, so repeated focus or resume events queue at
     * most one runnable; the runnable clears it when it runs.
     */
    protected boolean mbIsCreateDelayHandle = false;
    /**
     * Created lazily by delayHideSystemBar, so it binds to the looper of the first thread that
     * calls that method.
     */
    protected Handler mkHandler = null;
    /**
     * Created in onCreate, so it posts to the main thread; the UNITY_RESTART path in onNewIntent
     * uses it to run the restart sequence 10 ms later.
     */
    protected Handler mkFinishHandler = null;
    protected boolean mIsAliveSent = false;
    /**
     * onDestroy sets this once and clears mNeedRestartUnity, but only when a UNITY_RESTART tag had
     * set mNeedRestartUnity earlier.
     */
    protected boolean mIsDestroySent = false;
    protected boolean mNeedRestartUnity = false;
    /**
     * Registered at most once, in onResume (the null check stops a second registration), and
     * unregistered in onDestroy.
     */
    protected NetworkStateReceiver mNetworkStateReceiver = null;

    /**
     * Set once and never cleared, so each instance shows the storage dialog at most once, however
     * many copy failures follow.
     */
    private boolean m_bIsNoSpaceErrorShown = false;
    /**
     * Cleared when the user taps Exit, which lets a later error open a new dialog.
     */
    private boolean m_bIsErrorDialogShown = false;
    /**
     * Set by ShowErrorDialog and never cleared here; from then on the lifecycle, focus and
     * configuration callbacks return early after calling super.
     */
    private boolean m_bIsApplicationCrashed = false;

    /**
     * The fade-in and fade-out of the current splash; onAnimationEnd compares by identity to
     * decide whether to start the fade-out or hide the view.
     */
    private Animation mAnimationFadeIn;
    private Animation mAnimationFadeOut;
    private Animation mNextAnimationFadeIn;
    private Animation mNextAnimationFadeOut;
    /**
     * Null means no splash is active; onAnimationEnd and StopSplashScreen both null it once the
     * splash is hidden.
     */
    private View mViewSlpash;
    private View mNextViewSlpash;
    // 此处保存SharedPreferences数据
    SharedPreferences mSharedPreferences;

    /**
     * Can be called from static code such as CopySOToAppLib, so the flag is tested and set on the
     * calling thread and only building the dialog is posted to the UI thread.
     */
    public void ShowNoSpaceError()
    {
		if (true == m_bIsNoSpaceErrorShown)
        {
			return;
		}
		m_bIsNoSpaceErrorShown = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PromptDialog dialog = new PromptDialog(MobaGameUnityActivity.this);
				dialog.setDialogType(PromptDialog.DIALOG_TYPE_STORAGE_WARNING)
													 .setAnimationEnable(true)
													 .setContentText(R.string.SpaceTips)
													 .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
														@Override
														public void onClick(PromptDialog dialog) {
															// 点击去设置按钮之后跳转到 内部存储 设置页面
															Intent settingIntent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
															MobaGameUnityActivity.this.startActivity(settingIntent);
															dialog.dismiss();
															// Closes all of this task's activities after the
															// storage settings screen has been started, so the
															// game exits while the user frees space.
															MobaGameUnityActivity.this.finishAffinity();
														}
													}).show();
			}
		});
	}

    /**
     * Marks the app as crashed before it checks whether a dialog is already open, so a second
     * error still sets the flag even though no second dialog appears.
     */
    protected void ShowErrorDialog(final String errorMsg)
    {
        m_bIsApplicationCrashed = true;
        if (true == m_bIsErrorDialogShown) { return; }

        String showMsg = errorMsg;
        // A null or empty message becomes a fixed restart prompt, so the dialog never shows a
        // blank body.
        if (showMsg == null || showMsg.isEmpty())
        {
            showMsg = "Please restart game";
        }

        m_bIsErrorDialogShown = true;
        final String msg = showMsg;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobaGameUnityActivity.this);
                builder.setTitle("oops");
                builder.setMessage(msg);
                // The Exit button only clears m_bIsErrorDialogShown; m_bIsApplicationCrashed stays
                // set.
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_bIsErrorDialogShown = false;
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Passes the fixed library name "liblogic" to DynamicSOLoader and returns the path it gives
     * back.
     */
    public static String GetSOPath()
    {
        return DynamicSOLoader.GetApplibPath(IL2CPP_SO_NAME);
    }

    /**
     * Passes the architecture id straight to DynamicSOLoader and returns its result; the id is
     * logged only in debug builds.
     */
    public static boolean SetCPUArchitecture(int nArchid)
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("SetCPUArchitecture " + nArchid);
        }
        return DynamicSOLoader.SetCPUArchitecture(nArchid);
    }

    /**
     * When a live instance exists, UnityData is first copied to UnityData_NEW and then the library
     * is copied. With no instance, for example before onCreate or after onDestroy, the library
     * copy still runs, but with a null activity and no dialog on failure.
     */
    public static boolean CopySOToAppLib()
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("CopySOToApplib Start ");
        }

        FLog.d(TAG, "CopySOToAppLib");

        if (null != mStaticActivity)
        {
            FLog.d(TAG, "CopySOToAppLib RenameUnityData before SO copy");
			mStaticActivity.RenameUnityData("CopySOToAppLib");
        }

		boolean bResult = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, mStaticActivity);

        FLog.d(TAG, "CopySOToAppLib copyed:" + bResult + " activity:" + (null != mStaticActivity));

        // A failed copy is shown to the user as a lack of storage space; the same false result is
        // returned to the caller.
        if (false == bResult)
        {
			FLog.e(TAG, "CopySOToAppLib Copy so failed");
            if (null != mStaticActivity)
			{
				mStaticActivity.ShowNoSpaceError();
			}
        }
        return bResult;
    }
    
    // 启动画面的布局
    void ShowSplashScreen()
    {
        // Puts the splash layout over the Unity view and starts a fade-in. The fade-out is chosen
        // from a stored first-run flag, and onAnimationEnd chains the two animations.
        if (Utile.isDebug())
        {
            Log.d(TAG, "ShowSplashScreen");
        }

        // 初始化，并设置顶部居中
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameLayout.topMargin = 0;
        // Sizes the overlay to its content and pins it to the top centre of the window.
        frameLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // 通过layout设置
        LayoutInflater inflater = getLayoutInflater();

        // Inflated with no parent, so the layout's own root parameters are dropped and frameLayout
        // decides placement when addContentView adds it.
        View goodView = inflater.inflate(R.layout.splash_screen, null);

        addContentView(goodView, frameLayout);

        // If a splash was already running, its old animation is cleared before the field is
        // pointed at the new view.
        if (mViewSlpash != null)
        {
            mViewSlpash.clearFocus();
            mViewSlpash.clearAnimation();
        }

        mViewSlpash = findViewById(R.id.my_relative_layout_id);
        // Made fully opaque so the fade-in starts from a visible state.
        mViewSlpash.setAlpha(1);

        // 启动画面的逻辑
        mAnimationFadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
        // 存入数据
        mSharedPreferences = this.getSharedPreferences("loading_animation", Context.MODE_PRIVATE);

        // A stored 0 means the splash has never been shown, so that launch gets fade_out_long and
        // writes 1; apply() saves in the background, so every later launch uses the shorter
        // fade_out.
        int bIsFirst = mSharedPreferences.getInt("__is_first__", 0);

        if (bIsFirst != 0)
        {
            mAnimationFadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
        }
        else
        {
            // 首次启动使用较长的淡出动画
            mAnimationFadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out_long);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }

        // The animation only begins on the next draw pass, so setting the listeners right after
        // startAnimation still receives its callbacks; both animations report to this activity.
        mViewSlpash.startAnimation(mAnimationFadeIn);
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);

        // Keeps the splash above the Unity view that was added before it.
        mViewSlpash.bringToFront();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built right after super.onCreate; getLifecycle returns this field, so it is null until
        // this point.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        FLog.d(TAG, "onCreate MobaGameUnityActivity");
        FLog.InitUploader();
        DeviceInformation.Init(this.getApplicationContext(), this);
        // Sends a report event naming this class and onCreate, the same shape killMe uses, so the
        // two can be matched in reports.
        HashMap<String, String> param = new HashMap<>();
        param.put("className", MobaGameUnityActivity.class.toString());
        param.put("methodName", "onCreate");
        param.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", param);

        AndroidUtile.webviewSetPath(this);

        // The non-forced mode writes the immersive flags only if they differ from the current
        // ones.
        dismissSystemBar(false);

        ActivityInstanceManager.SetupEnvironment(this);

        // Publishes this instance to the static entry points; onDestroy clears it only if it still
        // points here.
        mStaticActivity = this;
        mbIsCreateDelayHandle = false;
        mkFinishHandler = new Handler();

        FileUtile.SetAssetManager(getAssets());
        // If version.xml is missing or Init throws, the error is printed and startup continues
        // without that reporter setup.
        try
        {
            InputStream xmlInput = getResources().getAssets().open("version/android/version.xml");
            SDKReportClient.Init(getSharedPreferences("LaunchLog", MODE_PRIVATE), xmlInput, mUnityLogTAG);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        // 资源包存在但尚未解压完成时，不能启动Unity
        if (FileUtile.IsFileExist(Z7RESOURCE_NAME))
        {
            // The marker path is the persistent data path with "_extractor_2019_" appended. If
            // checking it throws, the archive is treated as extracted so startup goes on.
            File extractFlag = new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_");
            boolean bExtracted;
            try
            {
                bExtracted = extractFlag.exists();
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                bExtracted = true;
            }
            if (!bExtracted)
            {
                Log.e(TAG, "!!!Start unity activity too early!!!");
                killMe("onCreate-CanNotStartUnity");
                return;
            }
        }

        // setupIL2CPP returns 0 for success and for a Mono build, -1 for an unexpected throwable,
        // or the native code. Only negative codes stop startup here; a positive native code has
        // already been reported inside setupIL2CPP and onCreate continues.
        int nSetupResult = setupIL2CPP();
        if (nSetupResult < 0)
        {
            Log.e(TAG, "setupIL2CPP failed with code: " + nSetupResult);
            SDKReportClient.SendError("IL2CPP init failed: " + nSetupResult);
            killMe("onCreate-IL2CPPFailed");
            return;
        }

        // Reads the intent the activity was started with; onNewIntent calls it again after
        // setIntent to pick up later links.
        HandleDeepLink();

        // A static flag owned by MobaGameMainActivityWithExtractor, reset on each creation of this
        // activity.
        MobaGameMainActivityWithExtractor.mDisableBackButton = false;
        Intent intent = getIntent();
        String splashInfo = intent.getStringExtra(mSplashTag);
        Log.d(TAG, "onCreate splashInfo: " + splashInfo);

        // Only the presence of a non-empty extra matters; its text is logged and not otherwise
        // used.
        if (splashInfo != null && splashInfo.length() > 0)
        {
            ShowSplashScreen();
        }

        // Runs after everything else, so on Android P and later the cutout mode and fullscreen
        // flags apply on top of the earlier dismissSystemBar call.
        setFullScreenWindowsAndroidP(this);

        if (Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onCreate, end");
        }
    }

    /**
     * Reads unity_commands.txt from assets, turns every CR, LF and tab into a space, and joins the
     * non-empty tokens with single spaces. On Android 11 and later it drops -systemallocator. For
     * example, "-a\r\n-systemallocator\t-b" on Android 11 gives "-a -b", and with initargs "-x"
     * the result is "-x -a -b".
     */
    private String appendCommandLineArgument(String initargs)
    {
        String ClientArgs = "";
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try
        {
            inputStream = getResources().getAssets().open("unity_commands.txt");
            baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1)
            {
                baos.write(buffer, 0, length);
            }
            baos.flush();
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any byte
            // sequence.
            String ansString = new String(baos.toByteArray(), "ISO-8859-1");
            if (ansString != null && !ansString.isEmpty())
            {
                ansString = ansString.replace("\r\n", " ");
                ansString = ansString.replace("\r", " ");
                ansString = ansString.replace("\n", " ");
                ansString = ansString.replace("\t", " ");
                // Two separators in a row give empty tokens, which the isEmpty check below skips.
                String[] splitString = ansString.split(" ");
                boolean bIsSetArgument = false;
                if (splitString != null && splitString.length > 0)
                {
                    for (String arg : splitString)
                    {
                        if (arg != null && !arg.isEmpty())
                        {
                            // Android 11及以上跳过-systemallocator，使用默认的系统内存
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // Android 11
                            {
                                if (arg.equals("-systemallocator"))
                                {
                                    continue;
                                }
                            }
                            // The flag adds a space only between tokens, so the result has no
                            // leading or trailing space.
                            if (bIsSetArgument)
                            {
                                ClientArgs = ClientArgs + " ";
                            }
                            bIsSetArgument = true;
                            ClientArgs = ClientArgs + arg;
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
        }
        // The two streams are closed in separate try blocks, so a failure closing one still lets
        // the other close.
        try
        {
            if (baos != null)
            {
                baos.close();
            }
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "appendCommandLineArgument, close Throwable: " + ex.toString());
        }
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "appendCommandLineArgument, close Throwable: " + ex.toString());
        }
        // If the asset is missing or has no usable tokens, initargs is returned unchanged; an
        // empty or null initargs yields just the file's arguments.
        if (ClientArgs != null && !ClientArgs.isEmpty())
        {
            Log.d(TAG, "appendCommandLineArgument: " + ClientArgs);
            return (initargs == null || initargs.isEmpty() ? ClientArgs : (initargs + " " + ClientArgs));
        }
        return initargs;
    }
    /**
     * Hook the Unity player calls to adjust its launch arguments; this activity adds the asset
     * file's arguments to them.
     */
    @Override
    protected String updateUnityCommandLineArguments(String s)
    {
        return appendCommandLineArgument(s);
    }

    private static String IL2CPP_SO_NAME = "liblogic";
    private static String Z7RESOURCE_NAME = "Resources.dat";
    /**
     * Bound from the il2cpp library, so it can only be called after that library is loaded.
     */
    private static native int NativeSetupIL2CPP();
    /**
     * Loads the il2cpp library and runs its native setup. It returns 0 on success or for a Mono
     * build, -1 for any other throwable, and the non-zero native result otherwise; the native case
     * is also sent as an error report.
     */
    public static int setupIL2CPP()
    {
        long begin = System.currentTimeMillis();
        int result = 0;
        try
        {
            System.loadLibrary("il2cpp");
            result = NativeSetupIL2CPP();
        }
        catch(UnsatisfiedLinkError e)
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "setupIL2CPP, This is Mono version");
            }
            FLog.d(TAG, "setupIL2CPP This is Mono Version err:" + e);
            return 0;//使得mono也能正常运行
        }
        catch(Throwable ex)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "setupIL2CPP, Throwable: " + ex.toString());
            }
            FLog.d(TAG, "setupIL2CPP Exception:" + ex);
            return -1;
        }
        FLog.d(TAG, "setupIL2CPP, result: " + result + ", elapsed time: " + (System.currentTimeMillis() - begin) + " milliseconds");
        if(result != 0)
        {
            Log.e(TAG, "setupIL2CPP, This is NOT valid version 2");
            SDKReportClient.SendError("NativeSetupIL2CPP Error:" + result);
            return result;
        }
        return 0;
    }

    // 将游戏目录UnityData复制为UnityData_NEW
    protected void RenameUnityData(String reason)
    {
        // Copies UnityData into UnityData_NEW under the persistent data path and leaves the source
        // in place. It does nothing when UnityData is not an existing directory. Copy failures are
        // only logged, so callers cannot tell whether the copy happened.
        if (null == reason)
        {
            reason = "";
        }

        try
        {
            String strPersistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            String strOldDirectory = strPersistentPath + "UnityData/";
            File oldDir = new File(strOldDirectory);
            if (oldDir.exists() && oldDir.isDirectory())
            {
                long begin = System.currentTimeMillis();
                String strNewDirectory = strPersistentPath + "UnityData_NEW/";
                File newDir = new File(strNewDirectory);

                try
                {
                    long begin2 = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(oldDir, newDir);
                    FLog.d(TAG, "RenameUnityData: " + reason + ", copy elapsed time: " + (System.currentTimeMillis() - begin2) + " milliseconds, FROM " + strOldDirectory + " TO " + strNewDirectory);
                }
                catch (Throwable ex)
                {
                    FLog.e(TAG, "RenameUnityData info:" + reason + " CopyDirectory, FROM:" + strOldDirectory + " TO:" + strNewDirectory + " Throwable:" + ex);
                }
                Log.d(TAG, "RenameUnityData: " + reason + ", elapsed time: " + (System.currentTimeMillis() - begin) + " milliseconds");
            }
        }
        catch(Throwable ex)
        {
            FLog.e(TAG, "RenameUnityData info:" + reason + ", Throwable:" + ex);
        }
    }

    /**
     * Handles re-delivered intents, picking up deep links and two control tags: UNITY_RESTART runs
     * a delayed reinstall-and-kill sequence, and UNITY_KILL kills the process on the UI thread.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        try
        {
            super.onNewIntent(intent);
            if (true == m_bIsApplicationCrashed) { return; }

            // Replaces the stored intent so HandleDeepLink and later getIntent calls see this one.
            setIntent(intent);

            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onNewIntent, intent: " + intent.toString());
            }

            HandleDeepLink();

            final int nTag = Utile.GetBuddleTag(MobaGameUnityActivity.this);
            Log.d(TAG, "onNewIntent, tag: " + nTag);
            // The tag is reset before the delayed work runs, so the same restart is not acted on
            // twice.
            if (nTag == 3000) // UNITY_RESTART
            {
                Utile.ResetBuddleTag(MobaGameUnityActivity.this);
			mkFinishHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                    // 2000: SPLASH_RESTART
					MobaGameMainActivity.SendTag2Activity(MobaGameUnityActivity.this, 2000, MobaGameSplashActivity.class);

					// The IL2CPP assets are copied, followed by the UnityData copy, only when the
					// resource file is absent and the loader check reports the libraries as
					// copied; killMe runs in every case.
					if (false == FileUtile.IsFileExist(MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME))
					{
						boolean bLibCopyed = DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(MobaGameUnityActivity.this, false);

						if (bLibCopyed)
						{
							Log.d(TAG, "onNewIntent, Copy comlibs & UnityData OK");
							long begin = System.currentTimeMillis();
							DynamicSOLoader.CopyUnityIL2CPPLibResources(MobaGameUnityActivity.this);
							Log.d(TAG, "onNewIntent, CopyUnityIL2CPPLibResources, elapsed time: " + (System.currentTimeMillis() - begin) + " milliseconds");
							RenameUnityData("onNewIntent-UNITY_RESTART");
						}
					}
					killMe("onNewIntent-UNITY_RESTART");
				} }, 10);
                // Set at once, before the 10 ms runnable runs, so an onDestroy that comes first
                // still sees the restart.
                mNeedRestartUnity = true;
            }
            else if (nTag == 6000) // UNITY_KILL
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                        killMe("onNewIntent-UNITY_KILL");
                    }
                });
            }
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onNewIntent, end");
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onNewIntent, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * The registry event is sent before the crashed check, so lifecycle observers keep getting
     * states even after a crash.
     */
    @Override
    public void onStart()
    {
        try
        {
            super.onStart();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            if (true == m_bIsApplicationCrashed) { return; }

            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onStart");
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onStart, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Registers the network receiver the first time the activity resumes, then schedules the
     * system bars to be hidden again.
     */
    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            if (true == m_bIsApplicationCrashed) { return; }

            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onResume");
            }

            try
            {
                if (mNetworkStateReceiver == null)
                {
                    mNetworkStateReceiver = new NetworkStateReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(mNetworkStateReceiver, intentFilter);
                }
            }
            catch(Throwable ex)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "onResume, registerReceiver, Throwable: " + ex.toString());
                }
            }

            delayHideSystemBar();
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onResume, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Only forwards the pause to super and the lifecycle registry; there is no other work.
     */
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            if (true == m_bIsApplicationCrashed) { return; }
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onPause");
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onPause, Throwable:" + ex);

            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Only forwards the stop to super and the lifecycle registry; there is no other work.
     */
    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            if (true == m_bIsApplicationCrashed) { return; }
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onStop");
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onStop, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Both paths unregister the network receiver. The finally block clears the static reference
     * only when it is still this instance, so a newer instance that has already replaced it keeps
     * its reference.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            // In the crashed state the network receiver and the static reference are still
            // released. The finally block below also covers every other path.
            if (true == m_bIsApplicationCrashed)
            {
				if (mNetworkStateReceiver != null)
				{
					unregisterReceiver(mNetworkStateReceiver);
				}
				if (mStaticActivity == this)
				{
					mStaticActivity = null;
				}
				return;
            }
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
            }

            try
            {
                if (mNetworkStateReceiver != null)
                {
                    unregisterReceiver(mNetworkStateReceiver);
                }
            }
            catch(Throwable ex)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "onDestroy, unregisterReceiver, Throwable: " + ex.toString());
                }
            }

            // The restart pair is consumed once: mIsDestroySent blocks this branch on any later
            // pass.
            if (false == mIsDestroySent && mNeedRestartUnity)
            {
                mIsDestroySent = true;
                mNeedRestartUnity = false;
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onDestroy, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
		finally
		{
			if (mStaticActivity == this)
			{
				mStaticActivity = null;
			}
		}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try
        {
            super.onWindowFocusChanged(hasFocus);
            if (true == m_bIsApplicationCrashed) { return; }

            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
            }
            // Losing focus does nothing; regaining it hides the bars again after the delay.
            if (hasFocus)
            {
                delayHideSystemBar();
            }
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
            if (true == m_bIsApplicationCrashed) { return; }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Turns dp into pixels by rounding dp × density. For example, 360 × 780 dp at density
            // 3.0 gives "1080,2340", which is sent to the Unity object MONOGameObject as
            // RefreshScene.
            String strMsg = Math.round(newConfig.screenWidthDp * dm.density) + "," + Math.round(newConfig.screenHeightDp * dm.density);
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onConfigurationChanged" + strMsg);
            }
            UnityHelper.SafeUnitySendMessage("MONOGameObject", "RefreshScene", strMsg);
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onConfigurationChanged, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Only forwards to super; the catch handles errors like the other callbacks.
     */
    @Override
    public void onLowMemory()
    {
        try
        {
            super.onLowMemory();
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "onLowMemory, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    //
    // 系统函数
    // 返回值：5894
    private int getSystemUiVisibility()
    {
        // Sticky immersive fullscreen: the bars stay hidden, and layout is measured as if they
        // were absent.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
               | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_FULLSCREEN
               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Queues at most one forced re-hide, 2 seconds out; calls made while one is pending return at
     * once.
     */
    protected void delayHideSystemBar()
    {
        if (true == m_bIsApplicationCrashed) { return; }

        try
        {
            if (mbIsCreateDelayHandle == true) { return; }
			if (DEBUG)
			{
				Log.d(TAG, "delayHideSystemBar");
			}
            mbIsCreateDelayHandle = true;
            if (mkHandler == null)
			{
				mkHandler = new Handler();
			}
            mkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
					dismissSystemBar(true);
                    mbIsCreateDelayHandle = false;
                }
            }, 2000);
        }
        catch (Throwable ex)
        {
            FLog.e(TAG, "delayHideSystemBar, Throwable:" + ex);
            if (Utile.isDebug())
            {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Applies the immersive flags on Android 4.4 and later; below that it returns, because those
     * flags need KitKat.
     */
    private void dismissSystemBar(boolean bForceSet)
    {
        int android_version = Utile.GetAndroidVersionCode();
        if (android_version < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "dismissSystemBar, forceSet: " + bForceSet);
        }
        if (bForceSet)
        {
            // View.setSystemUiVisibility ignores a value equal to the current one, so clearing to
            // 0 first makes the forced call reapply the flags even when they already match.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        int vis = getWindow().getDecorView().getSystemUiVisibility();
        int newVis = getSystemUiVisibility();
        if (newVis != vis || bForceSet)
        {
            getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="系统函数">
    //////////////////////////////////////////////////////////////////////////////////////////////////

    protected void killMe(String reason)
    {
        // Sends a report event, then finishes the activity, then kills its own process. The report
        // and finish() come first because the process ends during killProcess.
        if (null == reason)
        {
            reason = "";
        }
        Log.d(TAG, "killMe, info: " + reason);

        HashMap<String, String> param = new HashMap<>();
        param.put("className", MobaGameUnityActivity.class.toString());
        param.put("methodName", "killMe");
        param.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", param);

        finish();

        try
        {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "killMe, killProcess, Throwable: " + ex.toString());
        }

        try 
        {
            finishAffinity();
        }
        catch (Throwable ex)
        {
            Log.e(TAG, "killMe, killProcess, Throwable: " + ex.toString());
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
    //////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="功能函数">
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static String mUnityLogTAG = "UnityClass2";

    /**
     * Intent extra key whose non-empty value makes onCreate show the splash.
     */
    private static final String mSplashTag = "__SHOW_SPLASH_TAG";
    /**
     * Set through SetDeepLinkUrl and returned unchanged by GetDeepLinkUrl on each call.
     */
    private static String mDeepLinkUrl = "";
    private static final String mDeepLinkUrlTags = "__DEEP_LINK_TAG_";
    /**
     * Read-once value: getDeepLinkURI returns it and resets it to empty.
     */
    public static String mDeepLinkUri = "";

    /**
     * The live activity for static callers; it is null before onCreate and after the owning
     * instance is destroyed.
     */
    protected static MobaGameUnityActivity mStaticActivity = null;

    /**
     * Passes any notification name to PushNotification, then takes the deep link from the intent's
     * data URI or, failing that, from the string extra. Both fields get the same value. If neither
     * is present, the earlier values stay as they were.
     */
    private void HandleDeepLink() {
        Intent intent = getIntent();
        if(intent == null) {
            return;
        }

        Bundle b = intent.getBundleExtra("NotificationClickReceiver-bundle");
        if (null != b)
        {
            String tag = b.getString("name", "");
            if (Utile.isDebug())
            {
                Utile.LogDebug("NotificationClickReceiver", "MobaGameUnityActivity, ParseDeeplink, hasExtra: " + tag);
            }
            PushNotification.getInstance().setLaunchNotification(tag);
        }

        Uri deepLinkUri = intent.getData();
        if(deepLinkUri != null && deepLinkUri.toString().length()>0){
            mDeepLinkUri = deepLinkUri.toString();
            if (DEBUG)
            {
                Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
            }
            SetDeepLinkUrl(mDeepLinkUri);
        }else{
            String tag = intent.getStringExtra(mDeepLinkUrlTags);
            if (tag != null && tag.length()>0) {
                mDeepLinkUri = tag;
                if (DEBUG) {
                    Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
                }
                SetDeepLinkUrl(mDeepLinkUri);
            }
        }
    }

    /**
     * Passes the result to every registered listener, each in its own try so one failure does not
     * stop the rest. It then passes it to the Facebook, image and permission helpers in turn, and
     * calls super last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        List<IOnActivityResult> list = ActivityEventListener.GetOnActivityResults();
        if (null != list)
        {
            for (int i = 0; i < list.size(); ++i)
            {
                try
                {
                    list.get(i).onActivityResult(requestCode, resultCode, data);
                }
                catch (Throwable ex)
                {
                    if (DEBUG)
                    {
                        Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + ex.toString());
                    }
                }
            }
        }

        try
        {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable ex)
        {
            if (DEBUG)
            {
                Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + ex.toString());
            }
        }

        try
        {
            SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable ex)
        {
            if (DEBUG)
            {
                Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + ex.toString());
            }
        }

        try
        {
            Permission.onActivityResult(requestCode, resultCode, data);
        }
        catch(Throwable ex)
        {
            if (DEBUG)
            {
                Log.e(TAG, "onActivityResult, Permission, Throwable: " + ex.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super runs first, then the registered listeners, each guarded on its own, and finally the
     * Permission helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<IOnRequestPermissionsResult> list = ActivityEventListener.GetOnRequestPermissionsResults();
        if (null != list)
        {
            for (int i = 0; i < list.size(); ++i)
            {
                try
                {
                    list.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                catch (Throwable ex)
                {
                    if (DEBUG)
                    {
                        Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + ex.toString());
                    }
                }
            }
        }
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Changes the class-wide DEBUG flag; only turning it on is logged.
     */
    public static void SetDebug(boolean bDebug)
    {
        if (bDebug)
        {
            Log.d(TAG, "SetDebug: true");
        }
        DEBUG = bDebug;
    }

    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }

    /**
     * Null is stored as given; it is only logged when it is not null.
     */
    public static void SetDeepLinkUrl(String deeplink)
    {
        if (deeplink != null)
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + deeplink);
            }
        }
        mDeepLinkUrl = deeplink;
    }

    //==============================================================================
    // 处理deeplink 专用
    public static String getDeepLinkURI() {
        if (Utile.isDebug())
        {
            Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
        }
        String ret = mDeepLinkUri;
        mDeepLinkUri = "";
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // TRACE ROUTE
    private static TracRoute trac = null;

    public static void TraceRt(String host, int n, String unityObjName) {
        if (trac == null) {
            trac = new TracRoute();
            trac.UnityMessageObj = unityObjName;
            trac.StartTrac(host, n);
        }
    }

    public static void TraceStop(boolean bClearCache) {
        if (trac != null) {
            trac.StopTrac(bClearCache);
            trac = null;
        }
    }

    //------------
    public static String getSDPath() {
        // Returns the external storage root when it is mounted, otherwise "", and "" if the check
        // throws.
        File sdDir = null;
        String sdcardDir = "";
        try {
            boolean sdCardExist = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
            if (sdCardExist) {
                sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
                sdcardDir = sdDir.toString();

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sdcardDir;
    }

    //全机型时
    public static void setFullScreenWindowsAndroidP(Activity act){
        // On Android P and later, lets content extend into the display cutout along the short
        // edges and sets fullscreen and translucent-navigation flags; on older versions it does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try{
                Window window = act.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attrs);
                //隐藏状态栏和虚拟按键
                int nVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

                window.getDecorView().setSystemUiVisibility(nVisibility);

                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }catch(Exception ex){
                if (DEBUG)
                {
                    Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + ex.toString());
                }
            }

        }
    }

    /**
     * Static bridge for C# callers; it does nothing when no activity instance is live.
     */
    public static void StopSplashScreenFromCSharp()
    {
        if (null == mStaticActivity) { return; }

        mStaticActivity.StopSplashScreen();
    }

    /**
     * Hides the splash at once instead of waiting for the fade-out. The null checks run inside the
     * UI-thread runnable, so they see the state at the time it runs, including any change
     * onAnimationEnd made first.
     */
    public void StopSplashScreen()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewSlpash == null || mAnimationFadeOut == null)
                {
                    return;
                }
                // 这里对 view 进行销毁操作
                try
                {
                    mAnimationFadeOut.cancel();
                    mViewSlpash.setAlpha(0);
                    mViewSlpash.setVisibility(View.INVISIBLE);
                    mViewSlpash = null;
                }
                catch(Exception ex)
                {
                    FLog.e(TAG, "StopSplashScreen ex:" + ex);
                }
            }
        });
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Chains the splash: the end of the fade-in starts the fade-out, and the end of the fade-out
     * hides the view and clears the field. Ends that arrive after StopSplashScreen find the field
     * null and return.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (Utile.isDebug())
        {
            Log.d(TAG, "onAnimationEnd:" + animation.toString());
        }

        if (mViewSlpash == null) { return; }

        if (animation == mAnimationFadeIn) {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        }
        else if (animation == mAnimationFadeOut) {
            mViewSlpash.setVisibility(View.INVISIBLE);
            mViewSlpash = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Driven by hand from each lifecycle callback, since the Unity base activity does not supply a
     * Lifecycle of its own.
     */
    private LifecycleRegistry lifecycleRegistry;
    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Pointer capture changes are received and ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
    //////////////////////////////////////////////////////////////////////////////////////////////////
}
