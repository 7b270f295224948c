/*
 * Static entry points that forward game-data saves, account saves and loads to one shared
 * CloudParseHelper. The constructor creates that helper, so it must run before any static method,
 * and init must follow with the activity, which the helper uses to deliver results on the GL
 * thread.
 */
package com.alnevia.crush.cloud;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.cpp.AppActivity;

public class CloudParseController {
	
	protected static String TAG = "CloudParseController";
	private static CloudParseHelper mParseHelper;
	private static AppActivity mActivity = null;
	private Context mContext = null;
	private static boolean isDebug = false;
	
	/**
	 * Each new instance replaces the static helper, so controllers built earlier then forward to
	 * the newest one.
	 */
	public CloudParseController(Context context) {
		mContext = context;
		mParseHelper = new CloudParseHelper(context);
	}
	
	public void init(AppActivity activity) {
		mActivity = activity;
		mParseHelper.init(mActivity);
	}
	
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (isDebug)
			Log.d(TAG, msg);
	}
	
	public static void saveUserGameData(String fbProfileID, int maxLevel, String jsonData, String otherData) {
		LogD("saveUserGameData invoked!");
		mParseHelper.saveUserGameData(fbProfileID, maxLevel, jsonData, otherData);
	}
	
	public static void getUserGameData(String profileID){
		LogD("getUserGameData in java side invoked! id=" + profileID);
		mParseHelper.getUserGameData(profileID);
	}
	
	public static void saveUserFBAccountData(String fbProfileID, String fbAccount) {
		LogD("saveUserFBAccountData invoked, fbAccount=" + fbAccount);
		mParseHelper.saveUserFBAccountData(fbProfileID, fbAccount);
	}
		
}
