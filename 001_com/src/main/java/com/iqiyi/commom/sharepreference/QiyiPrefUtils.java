/*
 * Keeps the push SDK's per-device and per-app settings in preferences through PPPrefHelper, with
 * one key constant for each value. Every accessor is static synchronized, so all reads and writes
 * share the class lock and run one at a time. A null Context never reaches storage: getters log it
 * and return a default ("" for strings, -1 for the app ids, 0 for the longs, null for the
 * push-type list), and setters log it and return without writing. Saving the time deviation also
 * records when it was saved, and that is the only way the update-time key is written.
 */
package com.iqiyi.commom.sharepreference;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.utils.DataUtil;
import com.iqiyi.commom.utils.PushTypeUtils;

import java.util.List;

public class QiyiPrefUtils {

	private static final String TAG = "QiyiPrefUtils";
	/**
	 * Preference key names; changing one makes this class stop reading the value already stored
	 * under the old key.
	 */
	private static final String DEVICE_ID_PREF_KEY = "IM_Push_DeviceId";
	private static final String APPID_KEY = "appId";
	private static final String APPVER_KEY = "appVer";
	private static final String QYVID_KEY = "qyvid";
	private static final String P2_KEY = "p2";
	private static final String PUSHTYPE_KEY = "push_type";
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String KEPLER_APPID_KEY = "kepler_appId";
	private static final String SAVE_MESSAGE_ID_KEY = "save_message_id";
	private static final String CLIENT_ID_KEY = "client_id";
    private static final String SYNC_STANDARD_TIME_DEVIATION = "sync_standard_time_deviation";
    private static final String SYNC_STANDARD_UPDATE_TIME = "sync_standard_update_time";
    private static final String CONNECT_EXTRA_DATA = "connect_extra_data";
    private static final String MSGID = "msgid";
	
	/**
	 * Returns "" both when the context is null and when no id was ever stored, so callers cannot
	 * tell these two cases apart.
	 */
	public synchronized static String getDeviceId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getDeviceId error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, DEVICE_ID_PREF_KEY, "");
	}
	
	public synchronized static void setDeviceId(Context context, String mDeviceId) {
		if (context == null) {
			LogUtils.logd(TAG, "setDeviceId error context = null");
			return;
		}
		// A null or empty id is ignored, so this setter can never clear an id that is already
		// stored.
		if (TextUtils.isEmpty(mDeviceId)) {
			LogUtils.logd(TAG, "setDeviceId error deviceId = null");
			return;
		}
		PPPrefHelper.putString(context, DEVICE_ID_PREF_KEY, mDeviceId);
	}
	
	/**
	 * -1 serves as "not set"; setAppId rejects negative ids, so any value it stored is 0 or more.
	 */
	public synchronized static int getAppId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getAppId error context = null");
			return -1;
		}
		return PPPrefHelper.getInt(context, APPID_KEY, -1);
	}
	
	public synchronized static void setAppId(Context context, int appId) {
		// For example, setAppId(ctx, -5) only logs and keeps the old id, while 0 is accepted and
		// written.
		if (context == null || appId < 0) {
			LogUtils.logd(TAG, "setAppId error context = null appId = " + appId);
			return;
		}
		PPPrefHelper.putInt(context, APPID_KEY, appId);
	}
    
    public synchronized static long getMsgId(Context context) {
        if (context == null) {
            LogUtils.logd(TAG, "getMsgId error context = null");
            return 0;
        }
        return PPPrefHelper.getLong(context, MSGID, 0L);
    }
    
    /**
     * Unlike the string setters, any long is stored here, including 0 and negative values.
     */
    public synchronized static void setMsgId(Context context, long msgId){
        if (context == null) {
            LogUtils.logd(TAG, "setMsgId error context = null");
            return;
        }
        PPPrefHelper.putLong(context, MSGID, msgId);
    }
	
	public synchronized static String getAppVer(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getAppVer error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, APPVER_KEY, "");
	}
	
	public synchronized static void setAppVer(Context context, String appVer) {
		if (context == null) {
			LogUtils.logd(TAG, "setAppVer error context = null");
			return;
		}
		// Same empty check as setDeviceId: a null or empty version leaves the stored one
		// unchanged.
		if (TextUtils.isEmpty(appVer)) {
			LogUtils.logd(TAG, "setAppVer error appVer = null");
			return;
		}
		PPPrefHelper.putString(context, APPVER_KEY, appVer);
	}
	
	/**
	 * Kept under its own key, separate from IM_Push_DeviceId, so the two device ids are read and
	 * written independently.
	 */
	public synchronized static String getQiyiDeviceId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getQiyiDeviceId error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, QYVID_KEY, "");
	}
	
	public synchronized static void setQiyiDeviceId(Context context, String qiyiDeviceId) {
		if (context == null) {
			LogUtils.logd(TAG, "setQiyiDeviceId error context = null");
			return;
		}
		if (TextUtils.isEmpty(qiyiDeviceId)) {
			LogUtils.logd(TAG, "setQiyiDeviceId error deviceId = null");
			return;
		}
		PPPrefHelper.putString(context, QYVID_KEY, qiyiDeviceId);
	}
	
	public synchronized static String getP2(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getP2 error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, P2_KEY, "");
	}
	
	public synchronized static void setP2(Context context, String P2) {
		if (context == null) {
			LogUtils.logd(TAG, "setP2 error context = null");
			return;
		}
		// There is no emptiness check here, so every call with a context overwrites the stored P2.
		PPPrefHelper.putString(context, P2_KEY, DataUtil.getNotNullString(P2));
	}
	
	/**
	 * Returns null rather than a list when the context is null, so callers must check for null; a
	 * stored type that was never set reads as 0 before PushTypeUtils.parasType decodes it.
	 */
	public synchronized static List<DataConst.PushType> getPushType(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getPushType error context = null");
			return null;
		}
		int data = PPPrefHelper.getInt(context, PUSHTYPE_KEY, 0);
		return PushTypeUtils.parasType(data);
	}
	
	public synchronized static void setPushType(Context context, int type) {
		if (context == null) {
			LogUtils.logd(TAG, "setPushType error context = null");
			return;
		}
		// The type is stored as the raw int it was given; it is only decoded into PushType values
		// when read.
		PPPrefHelper.putInt(context, PUSHTYPE_KEY, type);
	}
	
	public synchronized static String getPackageName(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getPackageName error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, PACKAGE_NAME_KEY, "");
	}
	
	public synchronized static void setPackageName(Context context, String packageName) {
		if (context == null) {
			LogUtils.logd(TAG, "setPackageName error context = null");
			return;
		}
		PPPrefHelper.putString(context, PACKAGE_NAME_KEY, DataUtil.getNotNullString(packageName));
	}
	
	/**
	 * A second app id, kept apart from APPID_KEY, that follows the same -1 "not set" rule as
	 * getAppId.
	 */
	public synchronized static int getKeplerAppId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getKeplerAppId error context = null");
			return -1;
		}
		return PPPrefHelper.getInt(context, KEPLER_APPID_KEY, -1);
	}
	
	public synchronized static void setKeplerAppId(Context context, int appId) {
		// Negative ids are rejected here just as in setAppId.
		if (context == null || appId < 0) {
			LogUtils.logd(TAG, "setKeplerAppId error context = null appId = " + appId);
			return;
		}
		PPPrefHelper.putInt(context, KEPLER_APPID_KEY, appId);
	}
	
	public synchronized static String getSaveMessageId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getSaveMessageId error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, SAVE_MESSAGE_ID_KEY, "");
	}
	
	public synchronized static void setSaveMessageId(Context context, String saveMessageId) {
		if (context == null) {
			LogUtils.logd(TAG, "setSaveMessageId error context = null");
			return;
		}
		// Written without an emptiness check, so each call replaces the previously saved message
		// id.
		PPPrefHelper.putString(context, SAVE_MESSAGE_ID_KEY, DataUtil.getNotNullString(saveMessageId));
	}
	
	public synchronized static String getClientId(Context context) {
		if (context == null) {
			LogUtils.logd(TAG, "getClientId error context = null");
			return "";
		}
		return PPPrefHelper.getString(context, CLIENT_ID_KEY, "");
	}
	
	public synchronized static void setClientId(Context context, String clientId) {
		if (context == null) {
			LogUtils.logd(TAG, "setClientId error context = null");
			return;
		}
		// Written without an emptiness check, so each call replaces the previously stored client
		// id.
		PPPrefHelper.putString(context, CLIENT_ID_KEY, DataUtil.getNotNullString(clientId));
	}

    /**
     * Reads 0 when no deviation has ever been saved, because this key is written only by
     * setSyncStandardTimeDeviation.
     */
    public synchronized static long getSyncStandardUpdateTime(Context context) {
        if (context == null) {
            LogUtils.logd(TAG, "getSyncStandardUpdateTime error context = null");
            return 0;
        }
        return PPPrefHelper.getLong(context, SYNC_STANDARD_UPDATE_TIME, 0);
    }

    /**
     * Private; its only caller shown is setSyncStandardTimeDeviation, which already holds the
     * class lock, and Java locks are reentrant, so calling it there cannot deadlock.
     */
    private synchronized static void setSyncStandardUpdateTime(Context context, long time) {
        if (context == null) {
            LogUtils.logd(TAG, "setSyncStandardUpdateTime error context = null");
            return;
        }
        PPPrefHelper.putLong(context, SYNC_STANDARD_UPDATE_TIME, time);
    }

    public synchronized static long getSyncStandardTimeDeviation(Context context) {
        if (context == null) {
            LogUtils.logd(TAG, "getSyncStandardTimeDeviation error context = null");
            return 0;
        }
        // The deviation defaults to 0 when none was saved, the same as a device whose clock needs
        // no correction.
        return PPPrefHelper.getLong(context, SYNC_STANDARD_TIME_DEVIATION, 0);
    }

    public synchronized static void setSyncStandardTimeDeviation(Context context, long deviation) {
        if (context == null) {
            LogUtils.logd(TAG, "setSyncStandardTimeDeviation error context = null");
            return;
        }
        PPPrefHelper.putLong(context, SYNC_STANDARD_TIME_DEVIATION, deviation);
        // The update time is stamped right after the deviation, using the device clock; for
        // example, a deviation of 1500 saved when currentTimeMillis is T records T as the update
        // time.
        setSyncStandardUpdateTime(context, System.currentTimeMillis());
    }

    public synchronized static String getConnectExtraData(Context context) {
        if (context == null) {
            LogUtils.logd(TAG, "getConnectExtraData error context = null");
            return "";
        }
        // Returns "" both when the context is null and when nothing was stored, so callers cannot
        // tell the two cases apart.
        return PPPrefHelper.getString(context, CONNECT_EXTRA_DATA, "");
    }

    public synchronized static void setConnectExtraData(Context context, String data) {
        if (context == null) {
            LogUtils.logd(TAG, "setConnectExtraData error context = null");
            return;
        }
        // The extra data is written without an emptiness check, so each call with a context
        // replaces the stored value.
        PPPrefHelper.putString(context, CONNECT_EXTRA_DATA, DataUtil.getNotNullString(data));
    }
}
