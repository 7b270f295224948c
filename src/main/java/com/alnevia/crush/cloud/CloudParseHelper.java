/*
 * Stores and loads one game record per profile id in a Parse table, running each save or load off
 * the calling thread and handing results to native callbacks on the activity's GL thread. Both
 * save methods follow the same path: query the profile's record, fall back to a record this
 * process has queued but not yet sent, update it or else create and queue a new one, then
 * saveEventually. The two static maps are shared by every thread these methods start. init must be
 * called before any result arrives, since every callback goes through the stored activity.
 */
package com.alnevia.crush.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudParseHelper {
	/**
	 * Same tag as the controller, so logs from both classes appear under one name.
	 */
	protected static String TAG = "CloudParseController";
	
	/**
	 * Per profile, true once a new record has been queued. If a later query finds no record, the
	 * call updates the record queued in queuedRecords, which has not reached the server yet.
	 */
	private static Map<String, Boolean> userDataSavedFlag = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Per profile, the new record created by a save method, kept so a later save whose query still
	 * finds nothing updates that object instead of creating a second record.
	 */
	private static Map<String, ParseObject> queuedRecords = new ConcurrentHashMap<String, ParseObject>();
	/**
	 * Table and column names used both by the queries and by the put calls; changing one changes
	 * which server field is read or written.
	 */
	private static String CLOUDDATA_TABLE_CRUSH_GAME = "CrushGameData";
	private static String CLOUDDATA_GAME_DATA_KEY = "crush_game_data";
	private static String CLOUDDATA_FB_PROFILE_ID_KEY = "fb_profileid";
	private static String CLOUDDATA_PASSED_MAX_MISSION_KEY = "pass_max_mission";
	private static String CLOUDDATA_VERSION = "game_version";
	private static String CLOUDDATA_FBACCOUNT = "fb_account";
	private static String CLOUDDATA_PLATFORM = "game_platform";
	private static String CLOUDDATA_PLATFORM_ANDROID = "Android";

	private static AppActivity mActivity = null;
	private static Handler mHandler = new Handler();
	private static boolean isDebug = false;
	private Context mContext = null;
	
	public CloudParseHelper(Context context) {
		mContext = context;
	}

	public void init(AppActivity activity) {
		mActivity = activity;
	}
	
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * Debug output is dropped unless isDebug is true; the direct Log.d calls elsewhere log
	 * regardless.
	 */
	protected static void LogD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
	
	/**
	 * Each do-method wraps a native callback in a Runnable for runOnGLThread, because save and
	 * query callbacks arrive on other threads; mActivity must be set by init first.
	 */
	public void doCallbackUserDataGetSuccess(final String profileId, final int maxLevel, final String jsonData) {
        mActivity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
              callBackUserDataGetSuccess(profileId, maxLevel, jsonData);
          }
        });
	}
	
	public void doCallBackUserDataGetFail(final String profileId, final String msg) {
        mActivity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
              callBackUserDataGetFail(profileId, msg);
          }
        });		
	}
	
	public void doCallBackUserDataSaveSuccess() {
        mActivity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
              callBackUserDataSaveSuccess();
          }
        });		
	}
	
	public void doCallBackUserDataSaveFail() {
        mActivity.runOnGLThread(new Runnable() {
          @Override
          public void run() {
              callBackUserDataSaveFail();
          }
        });		
	}
	
	/**
	 * Writes the account string, game version and platform into the profile's record, creating a
	 * record that holds only the profile id and these fields when none exists.
	 */
	public void saveUserFBAccountData(String fbProfileID, String fbAccount) {
		LogD("saveUserFBAccountData invoked! data=" + fbAccount);
		final String profileId = fbProfileID;
		final String accountData = fbAccount;
		// The saved flag is read here on the calling thread, so the worker sees its value as of
		// this call, not a value set by a save that finishes later.
		boolean tempFlag = false;
		if (userDataSavedFlag.containsKey(profileId)) {
			tempFlag = userDataSavedFlag.get(profileId);
		}
		final boolean isSavedOnce = tempFlag;
		// Query and save on a separate thread
        new Thread(new Runnable() {
          @Override
          public void run() {
        	try {
				ParseQuery<ParseObject> query = ParseQuery.getQuery(CLOUDDATA_TABLE_CRUSH_GAME);
				query.whereEqualTo(CLOUDDATA_FB_PROFILE_ID_KEY, profileId);
				// If several records share the profile id, getFirst returns the one with the
				// highest passed mission.
				query.orderByDescending(CLOUDDATA_PASSED_MAX_MISSION_KEY);
				
				ParseObject existObject = null;
				try {
					// Only "no match" leaves existObject null and takes the new-record path. Other
					// ParseExceptions go to the outer catch.
					existObject = query.getFirst();
				} catch (ParseException e) {
					// No record for this user
					if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
						// Rethrown to the outer catch, which reports a save failure.
						throw e;
					}
				} catch (Exception e) {
					// Any non-Parse exception ends the thread here without a callback.
					return;
				}
				// A record queued by an earlier call in this process stands in when the server has
				// none yet.
				if (existObject == null) {
					existObject = queuedRecords.get(profileId);
				}
				
				if (existObject != null) {
					existObject.put(CLOUDDATA_FBACCOUNT, accountData);
					existObject.put(CLOUDDATA_VERSION, getGameVersion());
					existObject.put(CLOUDDATA_PLATFORM, CLOUDDATA_PLATFORM_ANDROID);
					// saveEventually can hold the save until the network is available. exce is set
					// when the server refuses the save.
					existObject.saveEventually(new SaveCallback() {
						@Override
						public void done(ParseException exce) {
							if (exce != null) {
								LogE("Save saveUserGameData failed.", exce);
								doCallBackUserDataSaveFail();
								return;
							}
							Log.d(TAG, "Save saveUserGameData success.");
							userDataSavedFlag.put(profileId, true);
							doCallBackUserDataSaveSuccess();
						}
					});
				} else {
					// Record not find, add a new record for the user
					if (!isSavedOnce) {
						try {
							ParseObject dataObject = new ParseObject(CLOUDDATA_TABLE_CRUSH_GAME);	  	
							dataObject.put(CLOUDDATA_FB_PROFILE_ID_KEY, profileId);
							dataObject.put(CLOUDDATA_FBACCOUNT, accountData);
							dataObject.put(CLOUDDATA_VERSION, getGameVersion());
							dataObject.put(CLOUDDATA_PLATFORM, CLOUDDATA_PLATFORM_ANDROID);
							// The flag and queued record are set before saveEventually so a call
							// that starts now updates this object instead of adding a duplicate.
							userDataSavedFlag.put(profileId, true);
							queuedRecords.put(profileId, dataObject);
							dataObject.saveEventually(new SaveCallback() {
								@Override
								public void done(ParseException exce) {
									if (exce != null) {
										LogE("Save saveUserGameData failed.", exce);
										doCallBackUserDataSaveFail();
										return;
									}
									Log.d(TAG, "Save saveUserGameData success.");
									userDataSavedFlag.put(profileId, true);
									doCallBackUserDataSaveSuccess();
								}
							});
						} catch (Exception e) {
							LogE("Exception in saveUserGameData", e);
							doCallBackUserDataSaveFail();
						}
					}	
				}
			} catch (Exception e) {
				LogE("Exception in query saveUserGameData", e);
				doCallBackUserDataSaveFail();
			}
          }
        }).start();
	}
	
	/**
	 * Same query, fallback and create path as saveUserFBAccountData, but writes the game JSON and
	 * the passed mission; otherData is not read.
	 */
	public void saveUserGameData(String fbProfileID, int maxMission, String jsonData, String otherData) {
		LogD("saveUserGameData invoked! data=" + jsonData);
		final String profileId = fbProfileID;
		final String gameData = jsonData;
		final int pMaxMissionId = maxMission;
		boolean tempFlag = false;
		if (userDataSavedFlag.containsKey(profileId)) {
			tempFlag = userDataSavedFlag.get(profileId);
		}
		final boolean userDataSavedOnce = tempFlag;
		// Query and save on a separate thread
        new Thread(new Runnable() {
          @Override
          public void run() {
        	try {
				ParseQuery<ParseObject> query = ParseQuery.getQuery(CLOUDDATA_TABLE_CRUSH_GAME);
				query.whereEqualTo(CLOUDDATA_FB_PROFILE_ID_KEY, profileId);
				query.orderByDescending(CLOUDDATA_PASSED_MAX_MISSION_KEY);
				
				ParseObject existObject = null;
				try {
					// Only OBJECT_NOT_FOUND leaves existObject null; other Parse errors go to the
					// outer catch and report a save failure, and non-Parse exceptions return with
					// no callback.
					existObject = query.getFirst();
				} catch (ParseException e) {
					Log.d(TAG, "No record find for user " + profileId);
					if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
						throw e;
					}
				} catch (Exception e) {
					Log.e(TAG, "get record for user" + profileId + " failed" + e.getMessage());
					return;
				}
				if (existObject == null) {
					existObject = queuedRecords.get(profileId);
				}
				
				if (existObject != null) {
					// The stored mission only rises: with 30 stored, a call with 25 keeps 30 and a
					// call with 40 writes 40, while game data is overwritten either way.
					int maxLevel = existObject.getInt(CLOUDDATA_PASSED_MAX_MISSION_KEY);
					if (maxLevel < pMaxMissionId) {
						existObject.put(CLOUDDATA_PASSED_MAX_MISSION_KEY, pMaxMissionId);
					}
					Log.d(TAG, "===Get Data MaxLevel " + maxLevel);
					existObject.put(CLOUDDATA_GAME_DATA_KEY, gameData);
					existObject.put(CLOUDDATA_VERSION, getGameVersion());
					existObject.put(CLOUDDATA_PLATFORM, CLOUDDATA_PLATFORM_ANDROID);
					existObject.saveEventually(new SaveCallback() {
						@Override
						public void done(ParseException exce) {
							if (exce != null) {
								LogE("Save saveUserGameData failed.", exce);
								doCallBackUserDataSaveFail();
								return;
							}
							Log.d(TAG, "Save saveUserGameData success.");
							userDataSavedFlag.put(profileId, true);
							doCallBackUserDataSaveSuccess();
						}
					});
				} else {
					// Record not find, add a new record for the user
					if (!userDataSavedOnce) {
						try {
							ParseObject dataObject = new ParseObject(CLOUDDATA_TABLE_CRUSH_GAME);	  	
							dataObject.put(CLOUDDATA_FB_PROFILE_ID_KEY, profileId);
							dataObject.put(CLOUDDATA_PASSED_MAX_MISSION_KEY, pMaxMissionId);
							dataObject.put(CLOUDDATA_VERSION, getGameVersion());
							dataObject.put(CLOUDDATA_GAME_DATA_KEY, gameData);
							dataObject.put(CLOUDDATA_PLATFORM, CLOUDDATA_PLATFORM_ANDROID);
							userDataSavedFlag.put(profileId, true);
							queuedRecords.put(profileId, dataObject);
							dataObject.saveEventually(new SaveCallback() {
								@Override
								public void done(ParseException exce) {
									if (exce != null) {
										LogE("Save saveUserGameData failed.", exce);
										doCallBackUserDataSaveFail();
										return;
									}
									Log.d(TAG, "Save saveUserGameData success.");
									userDataSavedFlag.put(profileId, true);
									doCallBackUserDataSaveSuccess();
								}
							});
						} catch (Exception e) {
							LogE("Exception in saveUserGameData", e);
							doCallBackUserDataSaveFail();
						}
					}	
				}
			} catch (Exception e) {
				LogE("Exception in query saveUserGameData", e);
				doCallBackUserDataSaveFail();
			}
          }
        }).start();
	}	
	
	/**
	 * Looks up the profile's records and reports the first whose stored id equals the requested
	 * one, which under the descending sort is the one with the highest passed mission.
	 */
	public void getUserGameData(String profileID){
		LogD("getUserGameData invoked! id=" + profileID);
		final String curId = profileID;
		// Query on a separate thread
        new Thread(new Runnable() {
          @Override
          public void run() {
        	  try {
  				ParseQuery<ParseObject> query = ParseQuery.getQuery(CLOUDDATA_TABLE_CRUSH_GAME);
  				query.whereEqualTo(CLOUDDATA_FB_PROFILE_ID_KEY, curId);
  				query.orderByDescending(CLOUDDATA_PASSED_MAX_MISSION_KEY);
  				// findInBackground runs the query asynchronously, so this worker thread only
  				// starts it and the outer catch sees only errors raised while building or starting
  				// the query.
  				query.findInBackground(new FindCallback<ParseObject>() {
  					@Override
  					public void done(List<ParseObject> dataList, ParseException e) {
  						if (e == null) {
  							LogD("Retrieved " + dataList.size() + " dataList");
  							// An empty result reports failure; the loop below then does nothing,
  							// so no success follows.
  							if (dataList.size() <= 0) {
  								doCallBackUserDataGetFail(curId, "get no Gamedata for userid=" + curId);
  							}
  							for (int i = 0; i < dataList.size(); i++) {
  								ParseObject obj = dataList.get(i);
  								final String id = obj.getString(CLOUDDATA_FB_PROFILE_ID_KEY);
  								final int maxLevel = obj.getInt(CLOUDDATA_PASSED_MAX_MISSION_KEY);
  								Log.d(TAG, "Get user data for " + id + ", maxLevel=" + maxLevel);
  								String gameData = obj.getString(CLOUDDATA_GAME_DATA_KEY);
  								if (id.equals(curId)) {
  									doCallbackUserDataGetSuccess(id, maxLevel, gameData);
  									// Only one success callback is sent even when several records
  									// match.
  									break;
  								}
  							}
  						} else {
  							// A failed query is logged and reported with a fixed message rather
  							// than the exception text.
  							LogE("Error: ", e);
  							doCallBackUserDataGetFail(curId, "Get user GameData failed");
  						}
  					}
  				});
  			} catch (Exception e) {
  				LogE("Query user GameData Exception", e);
  				doCallBackUserDataGetFail(curId, "Get user GameData failed");
  			}
          }
        }).start();
	}
	
	/**
	 * Returns the installed versionCode as text, e.g. versionCode 12 gives "12"; "1.0" is returned
	 * only when the package lookup fails.
	 */
	public String getGameVersion(){
		String version = "1.0";
		try {
			PackageInfo pi = AppActivity.getContext().getPackageManager().getPackageInfo(AppActivity.getContext().getPackageName(), 0);
			version = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
    private Map<String, String> convertJsonToMap(String parasJson) {
        Map<String, String> paras = new HashMap<String, String>();
        if(parasJson !=null )
        {
            try {
                JSONObject object = new JSONObject(parasJson);
                Iterator iter = object.keys();

                while(iter.hasNext()) {
                    String key = iter.next().toString();
                    String value = object.getString(key);
                    paras.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paras;
    }
	
	/**
	 * Native methods implemented outside Java; the do-methods above invoke the four result
	 * callbacks through runOnGLThread.
	 */
	public native void callBackUserDataGetSuccess(String profileId, int maxLevel, String jsonData);
	
	public native void callBackAllUserGameData();
	
	public native void callBackUserDataGetFail(String profileId, String msg);
	
	public native void callBackUserDataSaveSuccess();
	
	public native void callBackUserDataSaveFail();
}
