package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Method;

/**
 * @class DeviceUtilsManager
 * @brief 设备工具管理器，提供设备信息获取的入口点
 * 
 * 该类主要功能：
 * 1. 作为 ShareDeviceUtils 的代理类，提供静态方法访问设备信息
 * 2. 管理 ShareDeviceUtils 的单例实例
 * 3. 支持调试模式设置
 * 
 * 该类的核心策略：
 * - 缓存 ShareDeviceUtils 实例，避免重复创建
 * - 通过反射按方法名调用 ShareDeviceUtils 的方法
 * - 通过 ActivityUtil 获取 Activity 上下文
 */
public class DeviceUtilsManager {
	private static Object ShareDeviceUtilsObj = null;
	private static boolean mDebug = false;
	
	/**
	 * @brief 设置调试模式
	 * @param v true 启用调试模式，false 禁用调试模式
	 * 
	 * @details
	 * - 同时设置 DeviceUtilsManager 和 ShareDeviceUtils 的调试模式
	 * - 调试模式下会输出详细的日志信息
	 */
	public static void setDebug(boolean v){
		mDebug = v;
		// ShareDeviceUtils is referenced directly here, whereas GetValue reaches it only by
		// reflection.
		ShareDeviceUtils.setDebug(v);
	}
	
	/**
	 * @brief 初始化设备工具管理器
	 * 
	 * @details
	 * - 空的初始化方法
	 * - 实例在 GetValue 中按需创建
	 */
	public static void Init(){

	}
	
	/**
	 * @brief 获取设备信息值
	 * @param funcName ShareDeviceUtils 中无参方法的名称
	 * @return 返回对应的设备信息值，如果获取失败返回空字符串
	 * 
	 * @details
	 * 核心特性：
	 * 1. 通过 ActivityUtil 获取 Activity 上下文，为空时直接返回空字符串
	 * 2. 使用反射创建 ShareDeviceUtils 实例（单例模式）
	 * 3. 通过反射调用名为 funcName 的方法
	 * 
	 * 返回值规则：
	 * - 正常情况：返回对应的设备信息值
	 * - 异常情况：返回空字符串 ""（调试模式下会输出日志）
	 */
	public static String GetValue(String funcName){
		String ret = "";
		Activity activity = null;
		
		// 步骤1: 获取 Activity 上下文
		try {
			activity = ActivityUtil.getInstance().getCurrentActivity();
		}catch(Throwable t) {
			Log.e(TAG, "GetValue, activity, Throwable: " + t.toString());
			activity = null;
		}
		
		// 步骤2: 如果 Activity 为空，直接返回空字符串
		if(activity == null) {
			// The activity only gates the call and is not passed on; without one, ShareDeviceUtils
			// is never touched.
			return ret;
		}
		
		try {
			// 步骤3: 加载 ShareDeviceUtils 类
			Class<?> c = Class.forName("com.weltara.sdk.deviceutils.ShareDeviceUtils");
			
			// 步骤4: 使用单例模式创建 ShareDeviceUtils 实例
			if(ShareDeviceUtilsObj == null) {
				// 尝试通过 getInstance 方法获取实例
				Method m = c.getDeclaredMethod("getInstance");
				// getInstance is invoked as a static method. If it is not declared, the lookup
				// throws and GetValue returns "", so newInstance runs only when getInstance
				// returns null.
				if(m != null) {
					ShareDeviceUtilsObj = m.invoke(c);
				}
				// 如果 getInstance 返回 null，尝试直接创建实例
				if(ShareDeviceUtilsObj == null) {
					ShareDeviceUtilsObj = c.newInstance();
				}
			}
			
			// 步骤5: 调用指定的 funcName 方法
			if(ShareDeviceUtilsObj != null) {
				// Only a parameterless method declared on ShareDeviceUtils itself can be called by
				// name; a missing name or a thrown exception yields "", logged only in debug mode.
				Method m = c.getDeclaredMethod(funcName);
				if(m != null) {
					Object obj = m.invoke(ShareDeviceUtilsObj);
					if(obj != null) {
						// Any return type works; the caller gets its toString().
						ret = obj.toString();
					}
				}
			}
		} catch (Throwable t) {
			if(mDebug) {
				Log.e(TAG, "GetValue, funcName: " + funcName + ", Throwable: " + t.toString());
			}
			ret = "";
		}
		
		// 步骤6: 如果返回值为 null，返回空字符串
		if(ret == null) {
			ret = "";
			if(mDebug) {
				Log.w(TAG, "GetValue, funcName: " + funcName + ", value is null");
			}
		}
		
		return ret;
	}
	
	/**
	 * @brief 日志标签
	 * @details 用于标识该类的日志输出
	 */
	private static final String TAG = "DeviceUtilsManager";
}
