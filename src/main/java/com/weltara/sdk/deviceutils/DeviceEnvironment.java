package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;

/**
 * @class DeviceEnvironment
 * @brief 设备环境工具类，提供 Android 设备环境相关的工具方法
 * 
 * 该类主要功能：
 * 1. SD 卡状态检测
 * 2. 持久化数据路径管理
 * 3. 获取 Application 实例
 * 4. 显示警告对话框
 * 
 * 注意事项：
 * - 持久化存储路径优先使用 Android/data/packageName/files/ 沙盒目录
 */
public class DeviceEnvironment {
	private static final String TAG = "DeviceEnvironment";
	
	/**
	 * @brief 检查 SD 卡状态
	 * @return true 如果 SD 卡已挂载，false 否则
	 * 
	 * @details
	 * - 检查外部存储是否已挂载
	 */
	private static boolean checkSDCardStatus() {
		return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
	}
	
	/**
	 * @brief 检查指定路径是否可写
	 * @param path 文件路径
	 * @return true 如果路径可写，false 如果路径不可写或检查过程中发生异常
	 * 
	 * @details
	 * - 通过创建临时文件来验证路径的可写性
	 * - 创建成功后立即删除临时文件
	 * - 如果路径为空，返回 false
	 * - 捕获所有异常并记录错误日志
	 */
	private static boolean IsPathWriteable(String path) {
		boolean result = false;
		if(path != null && !path.isEmpty()) {
			try {
				// Fixed probe file inside the directory; a leftover from an earlier probe is
				// removed first so creation starts fresh.
				File tmpfile = new File(path, "____x_y_z____");
				if(tmpfile.exists()) {
					tmpfile.delete();
				}
				// Writeability is judged only by whether these calls throw; their boolean results
				// are not checked.
				tmpfile.createNewFile();
				tmpfile.delete();
				result = true;
			}catch(Throwable t) {
				Log.e(TAG, "IsPathWriteable, Throwable: " + t.toString());
				result = false;
			}
		}else {
			return false;
		}
		return result;
	}
	
	/**
	 * @brief 将持久化数据路径保存到 SharedPreferences
	 * @param sharedPref SharedPreferences 对象
	 * @param key 键名
	 * @param path 要保存的路径
	 * 
	 * @details
	 * - 验证参数的有效性（非空、非空字符串）
	 * - 将路径保存到指定的 SharedPreferences
	 * - 捕获异常并记录错误日志
	 */
	private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPref, String key, String path) {
		try {
			if(sharedPref != null && key != null && path != null && !key.isEmpty() && !path.isEmpty()) {
				// commit() writes synchronously. If reading preferences failed in the first step,
				// sharedPref is null and nothing is saved.
				sharedPref.edit().putString(key, path).commit();
			}
		}catch(Throwable t) {
			Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + t.toString());
		}
	}
	
	/**
	 * @brief 获取持久化数据路径
	 * @param activity Android Activity，用于获取存储路径
	 * @return 持久化数据路径，如果获取失败返回空字符串
	 * 
	 * @details
	 * 按优先级尝试以下路径：
	 * 1. SharedPreferences 中保存的路径（最优先）
	 * 2. App 私有外部存储目录 (Android/data/packageName/files/)
	 * 3. Activity 内部存储 (getFilesDir()) - 备选方案1
	 * 4. Application 外部存储目录 - 备选方案2
	 * 5. Application 内部存储 - 备选方案3
	 * 
	 * 注意事项：
	 * - 使用缓存机制，避免重复计算
	 * - 仅前两种路径通过 IsPathWriteable 验证可写性
	 */
	public static String GetPersistentDataPath(Activity activity) {
		// 如果已经缓存了路径，直接返回
		if(mPersistentDataPath != null && !mPersistentDataPath.isEmpty()) {
			// The first path found is cached in a static field, so later calls in this process
			// never re-probe it.
			return mPersistentDataPath;
		}
		
		SharedPreferences sharedPref = null;
		
		try {
			sharedPref = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
			String pathInPref = sharedPref.getString(PersistentDataPathKey, "");
			// A path saved by an earlier run wins while it still passes the write probe; fallbacks
			// are saved too, so a fallback chosen once keeps being reused on later launches.
			if(!pathInPref.isEmpty() && IsPathWriteable(pathInPref)) {
				mPersistentDataPath = pathInPref;
				Log.d(TAG, "GetPersistentDataPath 1: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + t.toString());
		}
		
		// getExternalFilesDir can return null when shared storage is unavailable; the resulting
		// exception is caught and the next candidate is tried.
		try {
			// App 私有外部存储目录 (Android/data/packageName/files/)
			String tmppath1 = activity.getExternalFilesDir("").getAbsolutePath();
			
			if(!tmppath1.isEmpty() && IsPathWriteable(tmppath1)) {
				mPersistentDataPath = tmppath1;
				SavePersistentDataPathToSharedPreferences(sharedPref, PersistentDataPathKey, tmppath1);
				Log.d(TAG, "GetPersistentDataPath 2: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + t.toString());
		}
		
		try {
			// Activity 内部存储 (/data/data/packageName/files/) - 备选方案1
			String tmppath2 = activity.getFilesDir().getAbsolutePath();
			
			// From here on, candidates are only checked for being non-empty, not probed for
			// writeability.
			if(tmppath2 != null && !tmppath2.isEmpty()) {
				mPersistentDataPath = tmppath2;
				SavePersistentDataPathToSharedPreferences(sharedPref, PersistentDataPathKey, tmppath2);
				Log.d(TAG, "GetPersistentDataPath 3: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + t.toString());
		}
		
		// getApplication can return null; the exception that follows is caught and the next
		// candidate is tried.
		try {
			// Application 外部存储目录 - 备选方案2
			String tmppath3 = getApplication().getApplicationContext().getExternalFilesDir("").getAbsolutePath();
			
			if(tmppath3 != null && !tmppath3.isEmpty()) {
				mPersistentDataPath = tmppath3;
				SavePersistentDataPathToSharedPreferences(sharedPref, PersistentDataPathKey, tmppath3);
				Log.d(TAG, "GetPersistentDataPath 4: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentDataPath, Throwable 4: " + t.toString());
		}
		
		try {
			// Application 内部存储 - 备选方案3
			String tmppath4 = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
			
			if(tmppath4 != null && !tmppath4.isEmpty()) {
				mPersistentDataPath = tmppath4;
				SavePersistentDataPathToSharedPreferences(sharedPref, PersistentDataPathKey, tmppath4);
				Log.d(TAG, "GetPersistentDataPath 5: " + mPersistentDataPath);
				return mPersistentDataPath;
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentDataPath, Throwable 5: " + t.toString());
		}
		
		// 如果所有路径都失败，返回空字符串
		if(mPersistentDataPath == null || mPersistentDataPath.isEmpty()) {
			// Reached only when every candidate failed, since each success returns; an empty cache
			// is no hit, so the next call tries all candidates again.
			mPersistentDataPath = "";
			Log.e(TAG, "GetPersistentDataPath is null or empty");
		}
		
		return mPersistentDataPath;
	}
	
	/**
	 * @brief 获取持久化资源数据路径
	 * @param activity Android Activity，用于获取存储路径
	 * @return 持久化资源数据路径（持久化路径/MufSDK/assets）
	 * 
	 * @details
	 * - 基于持久化数据路径，追加 "/MufSDK/assets" 目录
	 * - 如果目录不存在，自动创建
	 * - 用于存储 SDK 的资源文件
	 */
	public static String GetPersistentAssetsDataPath(Activity activity){
		// With an empty persistent path this becomes "/MufSDK/assets".
		String tmpPath = GetPersistentDataPath(activity) + "/MufSDK/assets";
		
		try {
			File fpath = new File(tmpPath);
			if(!fpath.exists()) {
				// The mkdirs result is not checked, so the returned path may not exist.
				fpath.mkdirs();
			}
		}catch(Throwable t) {
			Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + t.toString());
		}
		
		return tmpPath;
	}
	
	/**
	 * @brief 获取 Application 实例
	 * @return Application 对象，如果获取失败返回 null
	 * 
	 * @details
	 * - 通过反射获取 Android 的 ActivityThread 和 Application
	 * - 用于在没有 Activity 上下文的情况下获取 Application
	 * - 捕获异常并记录错误日志
	 */
	public static Application getApplication(){
		Application app = null;
		
		try {
			// Reaches the current Application through the non-public ActivityThread class by
			// reflection, so no Context is needed; any failure is logged and null is returned.
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null, (Object[])null);
			app = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread, (Object[])null);
		} catch (Throwable t) {
			Log.e(TAG, "getApplication, Throwable: " + t.toString());
		}
		
		return app;
	}
	
	/**
	 * @brief 显示警告对话框
	 * @param sTitle 对话框标题
	 * @param sContent 对话框内容
	 * 
	 * @details
	 * - 在 UI 线程中显示 AlertDialog
	 * - 包含一个"确认"按钮
	 * - 捕获异常并记录错误日志
	 */
	public static void ShowAlertDialog(final String sTitle, final String sContent) {
		try {
			// make sure to run on main thread
			ActivityUtil.runTaskOnUIThread(new Runnable() {
				public void run() {	
					try {
						// Runs on the UI thread; with no usable current activity, the failure is
						// only logged by the inner catch.
						AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity());
						dialog
							.setTitle(sTitle)
							.setMessage(sContent)
							.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
								// The empty handler relies on the positive button's default
								// dismissal of the dialog.
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});
						
						dialog.create().show();
					}catch(Throwable t) {
						Log.e(TAG, "ShowAlertDialog, Throwable 1: " + t.toString());
					}
				}
			});
		}catch(Throwable t) {
			Log.e(TAG, "ShowAlertDialog, Throwable: " + t.toString());
		}
	}
	
	/**
	 * @brief 缓存的持久化数据路径
	 * @details 用于避免重复计算路径
	 */
	private static String mPersistentDataPath = "";
	
	/**
	 * @brief 持久化路径在 SharedPreferences 中的键名
	 * @details 键名为 "__x__PersistPath_x__KEY__"
	 */
	private static String PersistentDataPathKey = "__x__PersistPath_x__KEY__";
	
}
