/*
 * Launch activity that shows up to two fading splash layouts and then passes control to
 * MobaGameUnityActivity from a Timer. If MobaGameMainActivity.GetRunningSplashValue() is true, it
 * skips the visuals and hands over after 10 ms. Otherwise the first splash fades in and out, and
 * the hand-over follows at 1500 ms; with the optional second splash, that splash appears at 1500
 * ms and the hand-over comes 1500 ms later. For each splash, the end of the fade-in starts the
 * fade-out, and the end of the fade-out hides the view and clears its reference. onCreate also
 * records the running flag, switches to full screen and installs MobaCrashlyHandler.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.weltara.sdk.Utile;

import java.util.Timer;
import java.util.TimerTask;

public class MobaGameSplashActivity extends Activity implements Animation.AnimationListener {

    private static boolean DEBUG = true;
    private static final String TAG = "MobaGameSplashActivity";
    /**
     * Timer tasks, which run on a background thread, reach runOnUiThread and the hand-over through
     * this field; it points at the instance whose onCreate ran most recently.
     */
    private static MobaGameSplashActivity mStaticActivity;
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private Animation mNextAnimationFadeIn = null;
    private Animation mNextAnimationFadeOut = null;

    private View mViewSlpash = null;
    private View mNextViewSlpash = null;
    SharedPreferences mSharedPreferences = null;
    /** The pending hand-over's timer, cancelled when the activity is destroyed. */
    private Timer mTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStaticActivity = this;
        Log.d("MobaGameSplashActivity", "onCreate MobaGameSplashActivity");
        boolean unityIsRunning = MobaGameMainActivity.GetRunningSplashValue();
        Log.d("MobaGameSplashActivity", "unityIsRunning:" + unityIsRunning);
        if(unityIsRunning)
        {
           // The splash has already run, so hand over almost at once with no visuals.
           StartUnityActivity(10);
        }
        else
        {
            if (getResources().getBoolean(R.bool.show_splash)) {
                ShowSplashScreen();
            }
            if (getResources().getBoolean(R.bool.show_next_splash)) {
                // mTimer holds this timer only until StartUnityActivity replaces it with the
                // hand-over timer.
                Timer timerInit = mTimer = new Timer();
                TimerTask taskInit = new TimerTask() {
                    public void run() {
                        // The timer thread cannot touch views, so the second splash and the next
                        // timer are posted to the UI thread.
                        mStaticActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowNextSplashScreen();
                                // Scheduled 1500 ms after the second splash appears, which is
                                // about 3000 ms after onCreate.
                                StartUnityActivity(1500);
                            }
                        });
                    }
                };
                timerInit.schedule(taskInit, 1500);
            }
            else {
                StartUnityActivity(1500);
            }
        }

        // Records that the splash has run; onCreate reads this flag back through
        // GetRunningSplashValue to choose the 10 ms path.
        MobaGameMainActivity.SetRunningSplashValue(true);
        setFullScreenWindowsAndroidP(this);
        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, end");
        }
        // Installed on every creation; init does not record the handler as its own predecessor
        // when it is already the default.
        MobaCrashlyHandler.getInstance().init(this);
    }


    /**
     * Schedules the hand-over after time milliseconds on a new Timer kept in mTimer so onDestroy
     * can cancel it; the task runs on the timer thread, passes this activity's launch intent and
     * 400 to SendTag2ActivityWithIntent with MobaGameUnityActivity, and finishes the splash.
     */
    void StartUnityActivity(int time)
    {
        Timer timerInit = mTimer = new Timer();
        TimerTask taskInit = new TimerTask() {
            public void run() {
                MobaGameMainActivity.SendTag2ActivityWithIntent(mStaticActivity, 400, MobaGameUnityActivity.class, getIntent());
                finish();
            }
        };
        timerInit.schedule(taskInit, time);
    }

    @Override
    protected void onDestroy() {
        // Stops a hand-over that is still pending when the activity goes away.
        if(mTimer != null)
            mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Adds the splash_screen layout over the content at its wrapped size, top-centred, then fades
     * my_relative_layout_id in; the activity is the listener for both animations, so
     * onAnimationEnd can start the fade-out after the fade-in.
     */
    void ShowSplashScreen()
    {
        if(Utile.isDebug()) {
            Log.d(TAG, "ShowSplashScreen");
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        LayoutInflater layoutInflater = getLayoutInflater();
        View adView = layoutInflater.inflate(R.layout.splash_screen, null);
        this.addContentView(adView, layoutParams);

        // If a splash view is already held, its animation is cleared before the reference is
        // replaced.
        if(mViewSlpash != null){
            mViewSlpash.clearFocus();
            mViewSlpash.clearAnimation();
        }
        mViewSlpash = findViewById(R.id.my_relative_layout_id);
        mViewSlpash.setAlpha(1.0f);
        mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        mSharedPreferences = getSharedPreferences("loading_animation", Context.MODE_PRIVATE);
        Log.d(TAG, "mSharedPreferences.__is_first__" + mSharedPreferences.getInt("__is_first__", 0));
        // On the first launch after install the stored value is 0, so the long fade-out is used
        // and 1 is saved; later launches get the short fade_out.
        if (mSharedPreferences.getInt("__is_first__", 0) != 0){
            mAnimationFadeOut =AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
        }else{
            mAnimationFadeOut =AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out_long);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }
        mViewSlpash.startAnimation(mAnimationFadeIn);
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);
        // ShowNextSplashScreen also calls bringToFront later, so the second splash ends up above
        // this one.
        mViewSlpash.bringToFront();
    }


    /**
     * Same steps as ShowSplashScreen for splash_next_screen and my_next_relative_layout_id, but
     * with its own listener so this fade chain is tracked through mNextViewSlpash, apart from the
     * first splash.
     */
    void ShowNextSplashScreen()
    {
        if(Utile.isDebug()) {
            Log.d(TAG, "ShowSplashScreen Child");
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        LayoutInflater layoutInflater = getLayoutInflater();
        View adView = layoutInflater.inflate(R.layout.splash_next_screen, null);
        this.addContentView(adView, layoutParams);


        mNextViewSlpash = findViewById(R.id.my_next_relative_layout_id);
        mNextViewSlpash.setAlpha(1.0f);
        mNextAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        mSharedPreferences = getSharedPreferences("loading_animation", Context.MODE_PRIVATE);
        // Reads the same flag; if ShowSplashScreen already ran and stored 1, the second splash
        // gets the short fade_out even on the first launch, because apply updates the in-memory
        // value at once.
        if (mSharedPreferences.getInt("__is_first__", 0) != 0){
            mNextAnimationFadeOut =AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
        }else{
            mNextAnimationFadeOut =AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out_long);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }
        mNextViewSlpash.startAnimation(mNextAnimationFadeIn);

        Animation.AnimationListener extraAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if(Utile.isDebug()) {
                    Log.d(TAG, "extraAnimationListener:" + animation.toString());
                }
                // Null after the fade-out has finished, so any later callback is ignored.
                if(mNextViewSlpash == null)
                    return;

                if(animation == mNextAnimationFadeIn) {
                    mNextViewSlpash.startAnimation(mNextAnimationFadeOut);
                }
                else if(animation == mNextAnimationFadeOut) {
                    mNextViewSlpash.setVisibility(View.INVISIBLE);
                    mNextViewSlpash = null;
                }
            }
            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        };

        mNextAnimationFadeIn.setAnimationListener(extraAnimationListener);
        mNextAnimationFadeOut.setAnimationListener(extraAnimationListener);
        mNextViewSlpash.bringToFront();
    }

    /**
     * On API 28 and later, lets the window draw into the display cutout and hides the status and
     * navigation bars; earlier versions are left as they are, and exceptions are logged only when
     * DEBUG is set.
     */
    public static void setFullScreenWindowsAndroidP(final Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                final Window window = context.getWindow();

                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            }
            catch (Exception e){
                if(DEBUG)
                {
                    Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * The animation is matched by identity against the loaded objects: fade-in end starts the
     * fade-out, and fade-out end hides the first splash and clears mViewSlpash.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if(Utile.isDebug()) {
            Log.d(TAG, "onAnimationEnd:" + animation.toString());
        }
        if(mViewSlpash == null)
            return;

        if(animation == mAnimationFadeIn) {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        }
        else if(animation == mAnimationFadeOut) {
            mViewSlpash.setVisibility(View.INVISIBLE);
            mViewSlpash = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
