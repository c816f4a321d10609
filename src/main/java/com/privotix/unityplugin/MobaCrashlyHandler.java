/*
 * Installs a process-wide uncaught-exception handler that logs the crash, schedules
 * MobaGameSplashActivity to open again through an AlarmManager alarm 100 ms later, hands the crash
 * to the handler installed before it, and then kills the process after a 300 ms pause. init must
 * run before any crash, since restartApp uses the context it stores. The single instance lives in
 * a static field and is created on the first getInstance call.
 */
package com.privotix.unityplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

public class MobaCrashlyHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    /**
     * Handler that was the default before init; when it is null, a crash is only logged, the
     * restart scheduled and the process killed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private static MobaCrashlyHandler instance;
    private MobaCrashlyHandler() {}
    public static MobaCrashlyHandler getInstance() {
        if (instance == null) {
            instance = new MobaCrashlyHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is stored so the singleton does not hold on to the activity that
        // called init.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复初始化时不要把自己记为原处理器，否则会递归调用
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this); // 设置当前类为默认异常处理器
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "App crashed: " + Log.getStackTraceString(e));

        // The restart is scheduled before delegating, because the previous handler may end the
        // process and never return.
        restartApp();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
        try {
            Thread.sleep(300); // 延迟300毫秒
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        // Both calls end the process outright, so the alarm starts the splash in a new process.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    private void restartApp() {
        Log.e(TAG, "restartApp");
        Intent intent = new Intent(this.context, MobaGameSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent restartIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 设置100毫秒后重启
    }
}
