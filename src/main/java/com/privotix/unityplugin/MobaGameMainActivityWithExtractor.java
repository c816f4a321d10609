/*
 * Before the game starts, this activity makes sure unpacked resources, native library files and
 * version data exist in persistent storage, and it shows a splash and a progress screen while that
 * work runs. onCreate checks marker files and required files and deletes stale markers. It then
 * does one of four things: starts extracting the packaged archive, copies IL2CPP assets on a
 * worker thread, copies them inline, or goes straight to LoadDexFromAPK. SetExtractTotalCount,
 * SetExtractorProgress and SetExtractorFinished feed mTargetPercent, which a 100 ms Handler loop
 * animates toward; when the bar is full, the loop calls CheckNextLoadStep. OnExtractorFinished
 * writes the markers on the UI thread and then loads the game, with inherited flags such as
 * mNeedWaitExtrat and mNeedWaitPercentFinished shared across all these steps.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class implements the animation listener so that the splash fade-in and fade-out report back
 * to onAnimationEnd, which chains fade-out after fade-in and then moves to the next load step.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements Animation.AnimationListener {
    private static final String TAG = "MobaGameMainActivityWithExtractor";
    /**
     * Passed as the tag argument to SDKReportClient.Init in onCreate.
     */
    private static String mUnityLogTAG = "JavaClass2";

    /**
     * Name of the packaged archive that FileUtile.IsFileExist looks up and
     * Z7Extractor.StartExtract unpacks. It is public and static, so it can be set before onCreate
     * reads it.
     */
    public static String Z7RESOURCE_NAME = "Resources.dat";
    /**
     * While true, dispatchKeyEvent consumes every back-key event, so back presses never reach the
     * base activity.
     */
    public static boolean mDisableBackButton = true;

    /**
     * Fade-in and fade-out for the splash view; the end of fade-in starts fade-out, and the end of
     * fade-out decides what comes next.
     */
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    /**
     * Root of the splash layout. It stays null until ShowSplashScreen inflates the layout, and
     * onAnimationEnd does nothing while it is null.
     */
    private View mViewSlpash = null;
    private int mImageIndex = 0;
    /**
     * Clipped progress image whose level runs from 0 to 10000, the ClipDrawable range;
     * mCurrentProgress holds the level last set.
     */
    private ClipDrawable mProgressBar = null;
    private int mCurrentProgress = 0;
    private TextView mProgressBarLabel = null;
    /**
     * Non-null only while the progress loop is scheduled. ShowLoadAnimation refuses to start a
     * second loop while it is set, and clearing it stops the loop from reposting itself.
     */
    private Handler mHandler;
    /**
     * Percent the loop chases. Extraction progress caps it at 99, so only OnExtractorFinished
     * raises it to 100, which unlocks the final handoff.
     */
    private int mTargetPercent = 0;
    /**
     * Makes sure the bar-full handoff to CheckNextLoadStep happens once per progress screen.
     */
    private boolean mIsPercentChecked = false;
    /**
     * Tells the end of the splash (real or skipped) to show the progress screen instead of going
     * on, and is cleared once that screen is shown.
     */
    private boolean mNeedExtratDataAndShowLoadingAnimation = false;
    /**
     * Set when an extraction or copy begins; SetExtractorFinished and OnExtractorFinished return
     * early when it is false.
     */
    private boolean mIsExtracting = false;
    /**
     * Marker file whose existence means the archive was already extracted; onCreate and
     * CheckNeedReExtractResources skip extraction when it exists.
     */
    private String mExtratorPath = "";
    /**
     * Marker file written after the IL2CPP asset copy; onCreate skips the copy when it and
     * realversion.xml both exist.
     */
    private String mExtratorPath_XML = "";
    /**
     * File count done so far and total, used by SetExtractorProgress to turn each file event into
     * a percent.
     */
    protected int mCurrentUnZipCnt = 0;
    protected int mAllNeedUnzipCnt = 0;

    // progress bar update loop, runs every 100 ms
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            int updateDelayMillisecond = 100;

            // Once the no-space error is shown, the loop returns without reposting, so the bar
            // stops for good.
            if(true == m_bIsNoSpaceErrorShown)
            {
                return;
            }

            //loop all images
            mImageIndex++;
            // Every tick adds 25 level units, which is 0.25 percent of the 10000 full level.
            mCurrentProgress += 25;

            if (mImageIndex == 6) {
                mImageIndex = 0;
            }

            mProgressBar.setLevel(mCurrentProgress);


            // Example: level 4000 gives ratio 0.4 and percent 40; the ratio is capped at 1 so the
            // label never passes 100.
            float ratio = mCurrentProgress * 1.0F / 10000;

            if (ratio >= 1.0F) {
                ratio = 1.0F;
            }

            int percent = (int) (ratio * 100);
            // While the shown percent has not passed the target, 100 more units are added, so the
            // bar moves 125 units (1.25 percent) per tick, about 12.5 percent a second. Once it
            // runs ahead it drops to 25 units a tick and waits.
            if (percent <= mTargetPercent) {
                mCurrentProgress += 100;

                // With the target at 100 the bar is pushed harder: 25 + 100 + 100 here, plus 500
                // below, makes 725 units a tick, so an empty bar fills in about 14 ticks.
                if (mTargetPercent == 100) {
                    mCurrentProgress += 100;
                }
            }

            // The label shows the percent computed before this tick's extra increments, so it
            // trails the bar level by one tick.
            mProgressBarLabel.setText(percent + "%");

            int x = (int) ((mScreenWidth * ratio * mDensity)) - ((int) (12.5f * 2.0f * mDensity));
            if (x <= 0) x = 0;

            if (x >= mWidthPixels - (int) ((25.0f * mDensity) * 2.0f)) {
                x = (int) (mWidthPixels - (25.0f * mDensity) * 2.0f);
            }

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "mCurrentProgress = " + mCurrentProgress + "  mIsPercentChecked= " + mIsPercentChecked
                        + "  mTargetPercent = " + mTargetPercent);
            }

            if (mTargetPercent >= 100) {
                mCurrentProgress += 500;
            }

            // Handoff needs the bar full, no earlier handoff, a final target of 100 and the
            // inherited wait flag still set. Both flags are cleared here so a later tick cannot
            // repeat it.
            if (mCurrentProgress >= 10000 && mIsPercentChecked == false && mTargetPercent >= 100 && true == mNeedWaitPercentFinished) {
                mIsPercentChecked = true;
                mNeedWaitPercentFinished = false;

                MobaGameMainActivityWithExtractor.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing the handler ends the loop, because the branch below is the only
                        // place it reposts.
                        mHandler = null;

                        CheckNextLoadStep("mTargetPercent>=100");
                    }
                });
            } else {
                // Reposting is skipped once mHandler has been cleared, which is how the loop is
                // stopped from outside.
                if(mHandler != null) {
                    mHandler.postDelayed(mRunnable, updateDelayMillisecond);
                }
            }
        }
    };

    protected int mWidthPixels = 0;
    protected int mHeightPixels = 0;
    protected float mDensity = 0.0f;
    protected int mScreenWidth = 0;


    /**
     * Promotes a pending replacement: when filePath.new exists, the current file is moved to a
     * .tem name and deleted (or deleted in place if the move fails), and the .new file is then
     * renamed to filePath. When no .new file exists, nothing changes.
     */
    protected void RenameFile(String filePath)
    {
        String newFile = filePath + ".new";
        File oldFile = new File(filePath);
        File newFileF = new File(newFile);

        if( true == newFileF.exists() )
        {
            try
            {
                if( true == oldFile.exists() )
                {
                    String filePathtem = filePath + ".tem";
                    File temFile = new File(filePathtem);

                    if(true== oldFile.renameTo(temFile))
                    {
                        temFile.delete();
                    }
                    else
                    {
                        oldFile.delete();
                    }
                }
                else
                {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "don't have " + filePath);
                    }
                }
            }
            catch(Throwable ex)
            {
                FLog.e(TAG,"RenameFile1 filePath:"+newFile+" ex: "+ex);
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "rename failed:" + ex.toString());
                }
            }

            // This rename runs even if clearing the old file threw, because it has its own try
            // block. If it fails, the .new file stays in place, so a later call retries it.
            try
            {
                newFileF.renameTo(oldFile);
            }
            catch(Throwable ex)
            {
                FLog.e(TAG,"RenameFile2 filePath:"+newFile+" ex: "+ex);
            }
        }
        else
        {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "don't have " + newFile);
            }
        }
    }

    /**
     * Reasons for dropping the extraction markers; __DeleteExtractorFile__ uses them only for
     * logging.
     */
    private enum DeleteExtractorType
    {
        DELETE_EXTRACTOR_TYPE_NO_RealVersion,
        DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,
        DELETE_EXTRACTOR_TYPE_NO_MetaData,
        DELETE_EXTRACTOR_TYPE_Archit_Not_Match,
        DELETE_EXTRACTOR_TYPE_Extract_Failed,
    }

    /**
     * Deletes the XML copy marker and then the extraction marker, so the next check copies or
     * extracts again. The paths come from the two fields, which onCreate assigns. Each file is
     * renamed to a _temp name before deletion, with a direct delete if the rename fails. One
     * exception ends the whole step.
     */
    protected void __DeleteExtractorFile__(DeleteExtractorType deleteExtractorType)
    {
        if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion)
        {
            Log.d(TAG,"Delete By no realversion.xml");
        }
        else if(deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match)
        {
            Log.d(TAG,"Delete By Archit not match");
        }
        else if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData)
        {
            Log.d(TAG,"Delete By no meta data");
        }
        else if(deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile)
        {
            Log.d(TAG,"Delete By no any so file");
        }

        try
        {
            File file = new File(mExtratorPath_XML);

            if (true == file.exists()) {
                FLog.d(TAG, "__DeleteExtractorFile__, Delete ExtractorXML xml: " + mExtratorPath_XML);

                File temFile = new File(mExtratorPath_XML + "_temp");
                if(true== file.renameTo(temFile))
                {
                    temFile.delete();
                }
                else
                {
                    file.delete();
                }
            }

            file = new File(mExtratorPath);
            if (true == file.exists()) {
                FLog.d(TAG, "__DeleteExtractorFile__, _extractor_: " + mExtratorPath);

                File temFile = new File(mExtratorPath + "_temp");
                if(true== file.renameTo(temFile))
                {
                    temFile.delete();
                }
                else
                {
                    file.delete();
                }
            }
        }
        catch (Throwable e)
        {
            FLog.e(TAG, "__DeleteExtractorFile__ deleteExtracetorType:" + deleteExtractorType + " Throwable: " + e);
        }
    }

    /**
     * Reports false both when the file is absent and when the existence check throws.
     */
    private boolean IsFileExist(String filePath)
    {
        File file = new File(filePath);
        boolean result = false;
        try
        {
            result = file.exists();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Drops the markers when neither architecture's liblogic.bytes exists. Otherwise it drops them
     * when global-metadata.dat is missing. The early returns mean at most one deletion per call.
     */
    protected void CheckIsFileDeleteed()
    {
        String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        String filePath = persistentPath+ "comlibs/armeabi-v7a/liblogic.bytes";
        String filePath2 = persistentPath+"comlibs/arm64-v8a/liblogic.bytes";

        // any file exist
        if (IsFileExist(filePath) || IsFileExist(filePath2))
        {
        }
        else
        {
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile);
            return;
        }

        String filePath3 = persistentPath + "UnityData/Managed/Metadata/global-metadata.dat";
        if (IsFileExist(filePath3))
        {
        }
        else
        {
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData);
            return;
        }
    }

    /**
     * First, a missing realversion.xml drops both markers. Next, pending .new replacements for the
     * three key files are promoted. For CPU architecture 2 or 3 with either marker present, the
     * matching liblogic.bytes must exist, or the markers are deleted. With any other architecture,
     * or with no markers, it returns without deleting.
     */
    protected void CheckNeedDeleteExtractorFlag()
    {
        try
        {
            Log.v(TAG, "check need delete extract tag...");
            File file;
            String filePath;

            String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            // Only path handles; they are tested for existence further down, after the renames.
            File file2 = new File(mExtratorPath);

            File file3 = new File(mExtratorPath_XML);

            filePath = persistentPath + "version/android/realversion.xml";
            file = new File(filePath);
            if (!file.exists()) {
                Log.v(TAG, "can not find realversion.xml at path: " + filePath);
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion);
                return;
            }

            String filePathV7a = persistentPath+ "comlibs/armeabi-v7a/liblogic.bytes";
            String filePathArm64 = persistentPath+"comlibs/arm64-v8a/liblogic.bytes";
            String filePathData = persistentPath+"UnityData/Managed/Metadata/global-metadata.dat";

            // rename
            RenameFile(filePathV7a);
            RenameFile(filePathArm64);
            RenameFile(filePathData);

            int architecture = 0;
            try
            {
                // If the native lookup throws, architecture stays 0, which takes the final else
                // and deletes nothing.
                architecture = DeviceEnvironment.NativeGetCPUArchitecture();
            }
            catch(Throwable ex)
            {
                Log.e(TAG,ex.toString());

            }

            Log.v(TAG, "CPUArchitecture: " + architecture);

            // 2: armeabi-v7a, 3: arm64-v8a
            if (2 == architecture && (file2.exists() || file3.exists()))
            {
                file = new File(filePathV7a);
                if(!file.exists())
                {
                    FLog.e(TAG,"CheckNeedDeleteExtractorFlag Can't find armeabi-v7a");
                }
                else
                {
                    return;
                }
            }
            else if (3 == architecture && (file2.exists() || file3.exists()))
            {
                file = new File(filePathArm64);
                if(!file.exists())
                {
                    FLog.e(TAG,"CheckNeedDeleteExtractorFlag Can't find arm64-v8a");
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }

            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
        }
        catch (Throwable e)
        {
            FLog.e(TAG, "CheckNeedDeleteExtractorFlag, Throwable: " + e);
        }
    }

    /**
     * Creates the persistent data folder and two nested subfolders; mkdirs also creates missing
     * parents, and existing folders are left alone.
     */
    private void CreateAssetsFolders()
    {
        try {
            File file = new File(DeviceEnvironment.GetPersistentDataPath());
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        catch (Throwable e)
        {
            FLog.e(TAG,"CreateAssetsFolders ex: "+e);
        }
    }

    @Override
    protected boolean CheckNeedReExtractResources() {
        // An extraction already under way returns false before any state is touched.
        if(true == mIsExtracting)
        {
            Log.d(TAG,"CheckNeedReExtractResources, mIsExtracting is true");
            return false;
        }

        // Pending waits without an active extraction count as already handled, so this call
        // reports true and starts nothing.
        if(true== mNeedWaitExtrat || true == mNeedExtratDataAndShowLoadingAnimation || true == mIsExtracting)
        {
            Log.d(TAG,"CheckNeedReExtractResources, reenter");
            return true;
        }

        Log.d(TAG,"CheckNeedReExtractResources, 1");

        // Progress state is reset before the checks below decide whether to start a new
        // extraction.
        mNeedWaitExtrat = false;

        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;
        mTargetPercent = 0;
        mIsPercentChecked = false;

        ActivityInstanceManager.SetupEnvironment(this);

        // Asset
        FileUtile.SetAssetManager(getAssets());

        // __DeleteExtractorFile__
        CheckNeedDeleteExtractorFlag();

        mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";
        mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
        File file = new File(mExtratorPath);

        try
        {
            // An existing extraction marker means the archive was unpacked earlier, so there is
            // nothing to do.
            if (true == file.exists())
            {
                Log.d(TAG,"CheckNeedReExtractResources, already exists: " + mExtratorPath);
                return false;
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

        // Without the packaged archive there is nothing to extract, so loading goes on normally.
        if(false== FileUtile.IsFileExist(Z7RESOURCE_NAME))
        {
            Log.d(TAG,"CheckNeedReExtractResources, don't exists: " + Z7RESOURCE_NAME);
            return false; // can not find resources.dat
        }

        FLog.d(TAG,"CheckNeedReExtractResources, 2");

        // The counter is reset before ShowSplashScreen, because with the splash disabled that call
        // shows the progress screen at once.
        mNeedWaitSplashFinished = true;

        LoadDexFromAPK("CheckNeedReExtractResources");

        mNeedWaitExtrat = true;

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "Start unzip Resources.dat");
        }

        FLog.e(TAG,"CheckNeedReExtractResources Start unzip Resources.dat");

        mNeedExtratDataAndShowLoadingAnimation = true;

        mIsExtracting = true;
        mTargetPercent = 0;
        mIsPercentChecked = false;
        mNeedWaitPercentFinished = true;
        mCurrentUnZipCnt = 0;
        ShowSplashScreen("CheckNeedReExtractResources");

        // The progress handler is bound to the looper of the calling thread, and the extraction
        // then runs under Z7Extractor.
        ExtractProgressHandler extractProgressHandler = new ExtractProgressHandler(Looper.myLooper(), this);
        Z7Extractor.StartExtract(extractProgressHandler, Z7RESOURCE_NAME);

        return true;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        FLog.i(TAG,"onCreate");

        // The SDK device information is set up with the application context before anything else
        // uses it.
        DeviceInformation.Init(this.getApplicationContext(), this);

        try {
            // DynamicSOLoader gets the activity for its library lookups; a failure here is logged
            // and startup goes on.
            DynamicSOLoader.getInstance().setActivity(this);
        } catch (Throwable ex) {
            Log.e(TAG, "onCreate, init DynamicSOLoader, Throwable: " + ex.toString());
        }

        try
        {
            FLog.i(TAG,"onCreate lAUNCHlOG");
            // The launch log reads its preferences and the bundled version.xml; any failure is
            // only printed, so startup does not depend on it.
            SharedPreferences sharedPreferences = getSharedPreferences("LaunchLog", Context.MODE_PRIVATE);
            InputStream ipStream = getResources().getAssets().open("version/android/version.xml");
            SDKReportClient.Init(sharedPreferences, ipStream, mUnityLogTAG);
            FLog.i(TAG,"onCreate Enter Application");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "MobaGameMainActivityWithExtractor created");
        }

        // mono keeps the IL2CPP version from native code and stays 0 if the library fails to load.
        int mono = 0;
        mNeedWaitSplashFinished = true;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;

        try
        {
            // A load failure here is caught as a Throwable, so the UnsatisfiedLinkError handler
            // below only sees errors from the next try block.
            System.loadLibrary("il2cpp");
            mono = DeviceEnvironment.NativeGetIL2CPPVersion();
        }
        catch(Throwable ex)
        {
            FLog.e(TAG, "onCreate, LoadIL2CPP Error: " + ex);
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + mono);
        }

        try
        {
            // Both wait flags start cleared; only the extraction and copy branches below set them
            // again.
            mNeedWaitExtrat = false;
            mNeedWaitPercentFinished = false;

            ActivityInstanceManager.SetupEnvironment(this);
            FileUtile.SetAssetManager(getAssets());

            {
                // The marker paths must be set before CheckNeedDeleteExtractorFlag and
                // CheckIsFileDeleteed, because both delete through these fields.
                mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
                mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";

                // create assets floders
                CreateAssetsFolders();

                // Order matters: pending .new files are promoted and realversion.xml and the
                // architecture are checked first, then the required files are checked.
                CheckNeedDeleteExtractorFlag();

                // check DeleteExtractor if files has been deleted
                CheckIsFileDeleteed();
            }

            // When the archive is packaged, extraction runs only if the extraction marker is
            // missing; an error during the check skips extraction.
            if (FileUtile.IsFileExist(Z7RESOURCE_NAME))
            {
                //Resources.dat exsit, but also need to check if have done unzipping before
                //Please be aware that unzipping resources.dat might be time-consuming
                {
                    {
                        boolean needExtract = false;
                        {
                            File tempFile = new File(mExtratorPath);
                            try {
                                if (true == tempFile.exists()) {
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "Don't need unzip Resources, because already did!");
                                    }

                                    needExtract = false;
                                }
                                else
                                {
                                    needExtract = true;
                                }
                            } catch (Throwable e) {
                                needExtract = false;

                                Log.e(TAG, "onCreate, Exception: " + e.toString());
                            }
                        }

                        // Extraction starts the same way as in CheckNeedReExtractResources. The
                        // early return skips RenameUnityData and the final LoadDexFromAPK, which
                        // OnExtractorFinished calls once the work is done.
                        if (needExtract)
                        {
                            mNeedWaitSplashFinished = true;

                            LoadDexFromAPK("onCreate-canNotStartUnity");

                            mNeedWaitExtrat = true;

                            FLog.e(TAG, "onCreate Start unzip Resources.dat2");

                            mNeedExtratDataAndShowLoadingAnimation = true;
                            mIsExtracting = true;
                            mTargetPercent = 0;
                            mIsPercentChecked = false;
                            mNeedWaitPercentFinished = true;

                            mCurrentUnZipCnt = 0;

                            ShowSplashScreen("onCreate-canNotStartUnity");

                            ExtractProgressHandler extractProgressHandler = new ExtractProgressHandler(Looper.myLooper(), this);
                            Z7Extractor.StartExtract(extractProgressHandler, Z7RESOURCE_NAME);
                            return;
                        }
                    }
                }
            }
            else
            {
                // Without the archive, the IL2CPP assets are copied unless realversion.xml and the
                // XML marker both already exist.
                FLog.e(TAG,"onCreate NOT EXIST " + Z7RESOURCE_NAME);

                File file;

                String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();

                file = new File(persistentPath + "version/android/realversion.xml");

                String xmlPathCheck = mExtratorPath_XML;

                File file2 = new File(xmlPathCheck);
                if (file.exists() && file2.exists())
                {

                }
                else
                {
                    //Copy to ...
                    if (Utile.isDebug()) {
                        Log.e(TAG, "Don't have xml, copy");
                    }

                    {
                        // When the libResources.so library file is found, the copy runs on a
                        // low-priority thread behind the splash. On success it clears the extract
                        // wait and calls SetExtractorFinished, which unpacks the package stored in
                        // that library; on failure it shows the no-space error.
                        if (DynamicSOLoader.GetLibFile(this, "libResources.so") != null) {
                            mNeedWaitSplashFinished = true;
                            mNeedWaitExtrat = true;
                            mNeedExtratDataAndShowLoadingAnimation = true;
                            mIsExtracting = true;
                            mTargetPercent = 0;
                            mIsPercentChecked = false;
                            mNeedWaitPercentFinished = true;

                            ShowSplashScreen("onCreate-libResources.so");

                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // lower the thread priority
                                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                        } catch (Throwable throwable) {

                                        }

                                        try {
                                            // The worker waits half a second before it starts the
                                            // copy.
                                            Thread.sleep(500);
                                        } catch (Exception e) {

                                        }
                                        boolean bRet = CopyUnityIL2CPPAssets("onCreate-run");
                                        if(true == bRet)
                                        {
                                            mNeedWaitExtrat = false;
                                            SetExtractorFinished();
                                        }
                                        else
                                        {
                                            ShowNoSpaceError();
                                        }
                                    }
                                }).start();

                            } catch (Exception e) {
                                FLog.e(TAG, "onCreate, Exception22: " + e);
                            }

                            // Returning here leaves loading to SetExtractorFinished, or stops it
                            // at the no-space error.
                            return;
                        }
                    }

                    // Without the library file, the copy runs inline on the UI thread and is
                    // followed by the library resource copy; a failed copy shows the no-space
                    // error, and loading then continues below.
                    boolean bRet = CopyUnityIL2CPPAssets("onCreate");
                    if(true == bRet)
                    {
                        long startTime = System.currentTimeMillis();
                        DynamicSOLoader.CopyUnityIL2CPPLibResources(this);
                        FLog.d(TAG, "onCreate, CopyUnityIL2CPPLibResources, elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds");
                    }
                    else
                    {
                        ShowNoSpaceError();
                    }
                }
            }

            // Normal start path: the splash wait is cleared, UnityData is duplicated and the dex
            // is loaded.
            mNeedWaitSplashFinished = false;

            RenameUnityData("onCreate-canStartUnity");

            LoadDexFromAPK("onCreate-canStartUnity");
        }
        catch (UnsatisfiedLinkError e)
        {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "This is MONO version");
            }

            FLog.e(TAG,"onCreate, UnsatisfiedLinkError: " + e);

            LoadDexFromAPK("onCreate-mono");
        }
        catch (Throwable e)
        {
            final String errorMessge = e.toString();
            FLog.e(TAG,"onCreate 2 Throwable: " + errorMessge);
            ShowErrorDialog(errorMessge);
        }
    }

    /**
     * Copies comlibs and UnityData through DynamicSOLoader, then the bundled realversion.xml, and
     * then writes the XML marker. It returns false if either copy fails or anything throws. A
     * failure to write the marker is only logged and still returns true. It is called from both
     * the UI thread and a worker thread.
     */
    private boolean CopyUnityIL2CPPAssets(String info)
    {
        if(null== info)
        {
            info = "";
        }

        try
        {
            long startTime = System.currentTimeMillis();

            if (false == DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true))
            {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy comlibs & UnityData failed");
                return false;
            }

            FLog.d(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy comlibs & UnityData OK");

            // copy version/android/realversion.xml
            String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            boolean copied = Utils.CopyAsset(getAssets(), "version/android/realversion.xml", persistentPath + "version/android", "realversion.xml");
            if (!copied)
            {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy realversion failed");
                return false;
            }

            try
            {
                //copy xml
                File tempFile = new File(mExtratorPath_XML);
                // The marker is created only when absent, and it holds a single appended byte;
                // other code checks only that it exists.
                if (false == tempFile.exists())
                {
                    // Create write _Copy_XML file
                    File file = new File(mExtratorPath_XML);
                    file.createNewFile();

                    try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)) {
                        fileOutputStream.write(1);
                        fileOutputStream.flush();
                    }
                }
            }
            catch (Throwable e)
            {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Throwable 1: " + e);
            }

            long endTime = System.currentTimeMillis();
            FLog.d(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", elapsed time: " + (endTime - startTime) + " milliseconds");
            return true;
        }
        catch (Throwable e)
        {
            FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Throwable: " + e);
        }

        return false;
    }

    /**
     * Copies the whole UnityData folder into UnityData_NEW through DirectoryUtil.CopyDirectory and
     * keeps the original; nothing happens unless UnityData exists as a directory. Copy errors are
     * logged and do not reach the caller.
     */
    protected void RenameUnityData(String info)
    {
        try
        {
            String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            String logicFolder = persistentPath + "UnityData/";
            File logicFolderFile = new File(logicFolder);
            if (logicFolderFile.exists() && true == logicFolderFile.isDirectory())
            {
                long startTime = System.currentTimeMillis();

                // copy
                String logicFolder2 = persistentPath + "UnityData_NEW/";
                File logicFolderFile2 = new File(logicFolder2);
                try
                {
                    long startTime2 = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(logicFolderFile, logicFolderFile2);

                    FLog.d(TAG, "RenameUnityData: " + info + ", copy elapsed time: " + (System.currentTimeMillis() - startTime2) + " milliseconds, FROM " + logicFolder + " TO " + logicFolder2);
                } catch (Throwable ee) {
                    FLog.e(TAG, "RenameUnityData: " + info + ", CopyDirectory, Throwable: " + ee);
                }

                Log.d(TAG, "RenameUnityData: " + info + ", elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds");
            }
        }
        catch (Throwable e)
        {
            FLog.e(TAG, "RenameUnityData: " + info + ", Throwable: " + e);
        }
    }

    /**
     * Every extraction error, whatever its message, is shown as the no-space error, which also
     * stops the progress loop.
     */
    public void SetExtractorError(String error)
    {
        FLog.e(TAG,"SetExtractorError: "+error);
        ShowNoSpaceError();
    }

    /**
     * Sets the denominator for SetExtractorProgress and restarts the count of finished files.
     */
    public void SetExtractTotalCount(int totalCount)
    {
        mCurrentUnZipCnt = 0;
        mAllNeedUnzipCnt = totalCount;

        FLog.d(TAG, "SetExtractTotalCount: " + mAllNeedUnzipCnt);
    }

    /**
     * Each call counts one finished file. Example: file 30 of 40 gives (int)(30 * 100.0 / 40) =
     * 75. If the total is still zero, the float division gives infinity, which casts to the
     * largest int and is then capped to 99.
     */
    public void SetExtractorProgress(String progress)
    {
        mCurrentUnZipCnt++;

        mTargetPercent = (int) (mCurrentUnZipCnt * 100.0f / mAllNeedUnzipCnt);

        // Capping at 99 leaves 100 to OnExtractorFinished, because only a target of 100 lets the
        // loop hand off to the next load step.
        if(mTargetPercent >= 100)
        {
            mTargetPercent = 99;
            Log.d(TAG,"ExtractorProgress is 100");
        }
        else if(mTargetPercent >= 50)
        {
            // From 50 percent on, the progress screen is forced up if no loop is running yet, even
            // while the splash still shows. The later splash end then finds the handler set and
            // only hides the splash.
            if(mHandler == null)
            {
                ShowLoadAnimation("SetExtractorProgress-50");
            }
        }
    }

    /**
     * Does nothing unless an extraction or copy is active. With the libResources.so file present,
     * a low-priority thread copies the embedded package to a temp file, unpacks it into persistent
     * storage, deletes the temp file and finishes. Without that file, or if the thread cannot
     * start, it finishes at once.
     */
    public void SetExtractorFinished()
    {
        if(false == mIsExtracting)
        {
            return;
        }

        FLog.d(TAG,"SetExtractorFinished");
        final File sourceFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
        if(sourceFile != null)
        try
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // lower the thread priority
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable throwable) {

                    }
                    long startTime = System.currentTimeMillis();

                    // The temp path is returned even when the byte copy failed; in that case the
                    // extractor reports the failure through onError.
                    final String compressedFile = extractCompressedFile(sourceFile.getAbsolutePath());

                    final String outPath = DeviceEnvironment.GetPersistentAssetsDataPath();

                    FLog.d(TAG, "SetExtractorFinished, compressedFile: " + compressedFile + ", outPath: " + outPath);

                    Z7Extractor.JavaExtractFile(compressedFile, outPath, new IExtractCallback() {
                        @Override
                        public void onStart() {
                            FLog.d(TAG, "ExtractFile onStart");
                        }

                        @Override
                        public void onGetFileNum(int fileNum) {
                            FLog.d(TAG, "ExtractFile onGetFileNum, fileNum: " + fileNum);
                        }

                        @Override
                        public void onProgress(String name, long total) {
                            FLog.d(TAG, "ExtractFile onProgress, fileName: " + name + ", size: " + total);
                        }

                        // An extraction error still leads to completion, after the no-space error
                        // is shown and the temp archive is removed. The markers that completion
                        // writes are then dropped, so the next launch extracts again.
                        @Override
                        public void onError(int errorCode, String message) {
                            FLog.e(TAG, "ExtractFile onError: " + errorCode + ", message: " + message);
                            SetExtractorError(message);

                            deleteTempFile(compressedFile);
                            OnExtractorFinished();
                            // Both OnExtractorFinished and this deletion are posted to the UI
                            // queue from the worker thread, so the marker writes run first and the
                            // deletion follows.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Extract_Failed);
                                }
                            });
                        }

                        @Override
                        public void onSucceed() {
                            long endTime = System.currentTimeMillis();
                            FLog.d(TAG, "ExtractFile onSucceed, elapsed time: " + (endTime - startTime) + " ms");
                            deleteTempFile(compressedFile);
                            OnExtractorFinished();
                        }
                    });
                }
            }).start();
        }
        catch(Throwable ex)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetExtractorFinished, unzip 2, Throwable: " + ex.toString());
            }

            FLog.e(TAG, "SetExtractorFinished, unzip 2, Throwable: " + ex);

            OnExtractorFinished();
        }
        else
        {
            OnExtractorFinished();
        }
    }

    /**
     * Finishes an extraction or copy on the UI thread. It clears the extraction flags, sets the
     * target to 100 and duplicates UnityData. It then writes the extraction marker and
     * onceflag.dat and copies realversion.xml, showing the no-space error if any of these fails.
     * It posts a notification when the app is in the background, and it always ends with
     * LoadDexFromAPK. The mIsExtracting guard is read on the calling thread.
     */
    private void OnExtractorFinished()
    {
        if(false == mIsExtracting)
        {
            return;
        }

        FLog.d(TAG,"OnExtractorFinished");
        final String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();

        try
        {
            this.runOnUiThread(new Runnable() {
                public void run() {

                    mIsPercentChecked = false;

                    mIsExtracting = false;
                    mNeedWaitExtrat = false;
                    mNeedExtratDataAndShowLoadingAnimation = false;
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "set mTargetPercent to 100");
                    }

                    // Setting 100 lets the progress loop fill the bar and call CheckNextLoadStep.
                    // If extraction ended during the splash, no loop runs yet to clear the wait.
                    mTargetPercent = 100;
                    // With no progress loop running, nothing else would clear this wait, so it is
                    // cleared here directly.
                    if (mHandler == null) mNeedWaitPercentFinished = false;

                    try
                    {
                        RenameUnityData("OnExtractorFinished");
                        try
                        {
                            // Create write _extractor file
                            File enableFile = new File(mExtratorPath);
                            // The marker's existence is what stops later launches from extracting
                            // again; its content is one byte.
                            enableFile.createNewFile();

                            try (FileOutputStream fileOutputStream = new FileOutputStream(enableFile, true)) {
                                fileOutputStream.write(1);
                                fileOutputStream.flush();
                            }
                            Log.d(TAG,"OnExtractorFinished, write _extractor_");
                        }
                        catch (Throwable e)
                        {
                            FLog.e(TAG,"OnExtractorFinished, write _extractor_ Throwable: "+e);
                            ShowNoSpaceError();
                        }

                        try
                        {
                            // Create write onceflag.dat file
                            String onceFlagFilePath = persistentPath + "/onceflag.dat";
                            File onceFlagFile = new File(onceFlagFilePath);
                            onceFlagFile.createNewFile();

                            try (FileOutputStream fileOutputStream = new FileOutputStream(onceFlagFile, true)) {
                                fileOutputStream.write(1);
                                fileOutputStream.flush();
                            }
                            Log.d(TAG, "OnExtractorFinished, write onceflag");
                        }
                        catch (Throwable e)
                        {
                            FLog.e(TAG, "OnExtractorFinished, write onceflag Throwable: " + e);
                            ShowNoSpaceError();
                        }

                        // copy version/android/realversion.xml
                        FLog.d(TAG,"OnExtractorFinished, Copy realversion ...");
                        boolean copied = Utils.CopyAsset(getAssets(), "version/android/realversion.xml", persistentPath + "version/android", "realversion.xml");
                        if (!copied)
                        {
                            FLog.e(TAG,"OnExtractorFinished, Copy realversion failed");
                            ShowNoSpaceError();
                        }

                        FLog.d(TAG,"OnExtractorFinished, Extract Over");
                    }
                    catch (Throwable e)
                    {
                        FLog.e(TAG, "OnExtractorFinished, Throwable 1: " + e);
                        ShowNoSpaceError();
                    }

                    try
                    {
                        // The notification is sent only when the app is not in the foreground, so
                        // a user who switched away learns that the unpack is done.
                        if (!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, getPackageName())) {
                            String pkgName = getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "extractor finished, create background push notification");
                            }

                            PushNotification notificationHelper = PushNotification.getInstance();
                            notificationHelper.init(MobaGameMainActivityWithExtractor.this);
                            HashMap<String, String> contentMaps = new HashMap<>();
                            contentMaps.put("name", "99");
                            String Title = "Mobile Legends: Bang Bang";
                            // The title comes from the app_name string resource; if the lookup
                            // throws, a fixed title is used instead.
                            try
                            {
                                int appNameId = context.getResources().getIdentifier("app_name", "string", pkgName);
                                Title = context.getResources().getString(appNameId);

                                contentMaps.put("title", Title);
                            }
                            catch (Throwable e)
                            {
                                contentMaps.put("title", Title);
                            }

                            // The body comes from a string resource, with a fixed English text if
                            // that resource cannot be found.
                            try
                            {
                                int id = context.getResources().getIdentifier("resource_unpack_finished_push", "string", pkgName);
                                String body = context.getResources().getString(id);
                                contentMaps.put("body", body);
                            } catch (Throwable e) {
                                contentMaps.put("body", "Resources extract completed. Log in the game now!>>>");
                            }

                            contentMaps.put("delay", "1");
                            contentMaps.put("repeat", "false");
                            contentMaps.put("priority", "2");
                            contentMaps.put("sound", "");
                            contentMaps.put("badge", "1");

                            PushNotifacationManager.AddPush(contentMaps);
                        }
                    }
                    catch (Throwable ex)
                    {
                        FLog.e(TAG,"OnExtractorFinished Throwable at background push notification: "+ex);
                    }

                    // The dex load runs even after the failures above, which only showed the
                    // no-space error.
                    LoadDexFromAPK("OnExtractorFinished");
                }
            });
        }
        catch (Throwable e)
        {
            FLog.e(TAG,"OnExtractorFinished, Throwable: " + e);
            ShowErrorDialog(e.toString());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * The end of fade-in starts fade-out. The end of fade-out clears the splash wait and then
     * either shows the progress screen, when extraction is pending, or calls CheckNextLoadStep and
     * hides the splash.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        if(null== mViewSlpash)
        {
            if (Utile.isDebug()) {
                Log.d(TAG, "onAnimationEnd, mViewSlpash is null");
            }

            return;
        }

        if(animation == mAnimationFadeIn)
        {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        }
        else if(animation == mAnimationFadeOut)
        {
            mNeedWaitSplashFinished = false;
            if(true== mNeedExtratDataAndShowLoadingAnimation)
            {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Wait extract");
                }

                mViewSlpash.setVisibility(View.INVISIBLE);
                ShowLoadAnimation("onAnimationEnd");
                // Clearing the flag makes sure the progress screen is requested once per
                // extraction.
                mNeedExtratDataAndShowLoadingAnimation = false;
            }
            else
            {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Go to next step");
                }

                CheckNextLoadStep("onAnimationEnd");
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs the position animator on the image view with the given id after delayTime milliseconds.
     * The handler uses the looper of the calling thread, so it has to be called on a thread that
     * has one, normally the UI thread.
     */
    void PostDelayAnimation(final int iResourceID,final int delayTime)
    {
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Animator anim = AnimatorInflater.loadAnimator(MobaGameMainActivityWithExtractor.this, R.anim.position_animation);
                ImageView barFlash = findViewById(iResourceID);
                anim.setTarget(barFlash);
                anim.start();
            }
        };
        handler.postDelayed(runnable,delayTime);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    /**
     * Margins are applied only when the view's layout params support them; any other view is left
     * unchanged.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Stores the pixel size, the density and the width in density-independent units. Example: 1080
     * px wide at density 3.0 gives mScreenWidth 360. If the lookup fails, the fields keep their
     * earlier values, which start at 0.
     */
    protected void InitScreenWidth()
    {
        try
        {
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dMetrics);

            mWidthPixels = dMetrics.widthPixels;/*宽度像素*/
            mHeightPixels = dMetrics.heightPixels;/*高度像素*/

            mDensity = dMetrics.density;
            mScreenWidth = (int) (mWidthPixels / mDensity);
        }
        catch(Throwable ex)
        {
            Log.e(TAG,"InitScreenWidth, Throwable: " + ex.toString());
        }
    }

    void ShowSplashScreen(String Info)
    {
        if(null== Info)
        {
            Info = "";
        }

        // With the splash turned off in resources, this acts as if fade-out had just ended: the
        // progress screen is shown when extraction is pending, and otherwise the next load step
        // runs.
        if (!getResources().getBoolean(R.bool.show_splash))
        {
            Log.d(TAG, "ShowSplashScreen, show_splash == false");

            mNeedWaitSplashFinished = false;
            if(true== mNeedExtratDataAndShowLoadingAnimation)
            {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Wait extract, info: " + Info);
                }

                ShowLoadAnimation("ShowSplashScreen-" + Info);
                mNeedExtratDataAndShowLoadingAnimation = false;
            }
            else
            {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Go to next step, info: " + Info);
                }

                CheckNextLoadStep("ShowSplashScreen-" + Info);
            }

            return;
        }


        Log.d(TAG,"ShowSplashScreen, info: "+Info);

        try
        {
            setContentView(R.layout.splash_screen);
            mViewSlpash = findViewById(R.id.my_relative_layout_id);

            // If the layout has no splash root, the method returns without animating, and nothing
            // here clears the splash wait.
            if(null== mViewSlpash)
            {
                Log.d(TAG,"mViewSlpash is nill");
                return;
            }

            mViewSlpash.setAlpha(1.0f);
            mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

            mViewSlpash.startAnimation(mAnimationFadeIn);
            mAnimationFadeIn.setAnimationListener(this);
            mAnimationFadeOut.setAnimationListener(this);
        }
        catch (Throwable e)
        {
            Log.e(TAG,"ShowSplashScreen, info: "+Info + ", Throwable: " + e.toString());
        }
    }

    /**
     * Shows the extraction progress screen and starts the 100 ms loop; it returns at once if a
     * loop is already scheduled, so repeated calls are harmless. Screen metrics are refreshed
     * first, and the bar level, the handoff flag and the target all restart from zero.
     */
    void ShowLoadAnimation(String Info)
    {
        if(null!= mHandler)
        {
            Log.w(TAG,"ShowLoadAnimation, mHandler is not null");
            return;
        }

        if(null==Info)
        {
            Info = "";
        }

        Log.d(TAG,"ShowLoadAnimation, info: "+Info);

        InitScreenWidth();

        try
        {
            setContentView(R.layout.extrat_screen);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            findViewById(R.id.extrator_parent).startAnimation(animation);

            mProgressBar = (ClipDrawable)((ImageView) findViewById(R.id.progress_bar)).getDrawable();
            mProgressBar.setLevel(0);
        }
        catch (Throwable e)
        {
            Log.e(TAG,"ShowLoadAnimation, info: "+Info + ", Throwable 1: " + e.toString());
        }

        mCurrentProgress = 0;
        mIsPercentChecked = false;
        mTargetPercent = 0;

        try
        {
            mProgressBarLabel = findViewById(R.id.progress_number_label);
            mHandler = new Handler();
            // The first tick comes 100 ms after the screen is set, the same interval the loop uses
            // between ticks.
            mHandler.postDelayed(mRunnable, 100);

            if(mViewSlpash != null)
            {
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG,"ShowLoadAnimation, info: "+Info + ", Throwable 2: " + e.toString());
        }
    }

    /**
     * With the flag set, both the press and the release of the back key are consumed; all other
     * keys go to the base activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(true== mDisableBackButton)
        {
            // Check if this was the back key
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the offset and size of the resource package from a JSON metadata file in assets, under
     * Download and the loader's folder name. It then copies that byte range of the given library
     * file to libresources.tmp in the app files directory. It always returns the temp path; a
     * missing metadata file, a missing key or a failed copy is only logged.
     */
    public String extractCompressedFile(String extractorFilePath) {
        //获取输出目标地址
        String persistentPath = getApplicationContext().getFilesDir() + "/libresources.tmp";
        //读取获得大包文件的元数据
        String configPath = "Download/" + DynamicSOLoader.getFolderName();
        String metaDataFileName = "libresources_metadata.json";
        String configFileString = AndroidUtile.ReadAssetsContent(this, configPath + "/" + metaDataFileName);

        try {
            if (configFileString == null || configFileString.isEmpty()) {
                Utile.LogError(TAG, "extractCompressedFile, configJson empty");
            } else {
                JSONObject configjo = new JSONObject(configFileString);
                boolean extractSucc = extractFile(extractorFilePath,
                        configjo.getLong("offset"), configjo.getLong("size"), persistentPath);
                if (!extractSucc) {
                    Utile.LogError(TAG, "extractCompressedFile, extractFile failed");
                }
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "extractCompressedFile, Exception" + e.toString());
        }
        return persistentPath;
    }

    /**
     * Skips offset bytes and then copies length bytes in 16 KB chunks, replacing any earlier temp
     * file. Example: length 40000 is copied as 16384, 16384 and 7232 bytes. It returns false when
     * the skip comes up short or any stream call throws.
     */
    public boolean extractFile(String extractorFilePath, long offset, long length, String tmpPath) {
        try (FileInputStream fin = new FileInputStream(extractorFilePath);
             FileOutputStream fos = new FileOutputStream(tmpPath)) {
            if (offset != fin.skip(offset)) {
                Utile.LogError(TAG, "extractFile, skip failed");
                return false;
            }
            byte[] buffer = new byte[1024 * 16];
            long remaining = length;
            while (remaining > 0) {
                int read = fin.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                fos.write(buffer, 0, read);
                remaining -= read;
            }
            fos.flush();

            return true;
        } catch (Throwable ex) {
            FLog.e(TAG, String.format("writeStream2Dat, Throwable: %s", ex.toString()));
            return false;
        }
    }

    /**
     * Deletes the file only if it exists; exceptions are logged and not thrown on.
     */
    public void deleteTempFile(String filePath) {
        try {
            File resourcePkgFile = new File(filePath);
            if (resourcePkgFile.exists()) {
                resourcePkgFile.delete();
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "deleteTempFile: Exception" + e.toString());
        }
    }
}
