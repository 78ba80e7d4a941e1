/*
 * Process-wide holder of push configuration, reached through static methods that delegate to one
 * eagerly created private instance. init copies the caller's parameters into fields and into
 * QiyiPrefUtils storage. Later getters fall back to those preferences when a field is zero or
 * empty, and they cache what they read. startWork runs a background thread that fetches the push
 * type list from the server, falls back to the saved list, and starts the push services for it.
 * mPushType, mContext and userStop are shared between callers and that thread.
 */
package com.iqiyi.commom.manager;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.data.BasicPushInitParam;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.commom.utils.DataUtil;
import com.iqiyi.commom.utils.NetUtils;
import com.iqiyi.commom.utils.PushTypeUtils;
import com.iqiyi.hcim.utils.HCPrefUtils;
import com.iqiyi.impushservice.manager.QiyiPushManager;

import java.util.List;

public class GlobalManager {

	private short mAppId = 0;
	private Context mContext;
	private String mQiyiDeviceId;
	private String mDeviceId;
	private String mPassPortId;
	private String mAppVer;
	private String mPackageName;
	private int mPlatform;

	private DataConst.LocalArea localArea = DataConst.LocalArea.LA_MAINLAND;

	private short mKeplerAppId = 0;

	/**
	 * Set only by gInit when it is given non-null params; gStartWork uses it to decide whether to
	 * ask the server for a fresh push-type list.
	 */
	private boolean isInit = false;

	private List<DataConst.PushType> mPushType = null;

	private static GlobalManager mInstance = new GlobalManager();

	/**
	 * Read by the startWork thread just before it starts services; a true value at that point
	 * discards the fetched list instead.
	 */
	private boolean userStop = false;

	private GlobalManager(){

	}
	
	private void gInitContext(Context context, boolean allowResetContext){
		
		// With allowResetContext false, an existing context is kept; a null context never replaces
		// the stored one.
		if (mContext != null && !allowResetContext) {
			return;
		}
		
		if (context != null) {
			
			mContext = context;
		}
	}

	private void gInit(BasicPushInitParam basicParam){
		
		if (basicParam != null) {

			mContext = basicParam.getContext();

			mAppId = basicParam.getAppId();
			mQiyiDeviceId = basicParam.getDeviceId();
			mPassPortId = basicParam.getPassPortId();
			mAppVer = basicParam.getAppVer();
			mPackageName = basicParam.getPackageName();
			mPlatform = basicParam.getPlatform();
			localArea = basicParam.getLocalArea();
			mKeplerAppId = basicParam.getKeplerAppId();
			isInit = true;

			// Adding a short to a String concatenates them, e.g. app id 5 and device id "abc" give
			// "5abc"; the result is cut to its first 64 characters.
			mDeviceId = mAppId + mQiyiDeviceId;
			if (mDeviceId.length() > 64) {
				mDeviceId = mDeviceId.substring(0, 64);
			}

			QiyiPrefUtils.setQiyiDeviceId(mContext,mQiyiDeviceId);
			QiyiPrefUtils.setAppId(mContext,mAppId);
			QiyiPrefUtils.setDeviceId(mContext,mDeviceId);
			QiyiPrefUtils.setAppVer(mContext,mAppVer);
			QiyiPrefUtils.setP2(mContext, basicParam.getP2());
			QiyiPrefUtils.setPackageName(mContext, mPackageName);
			QiyiPrefUtils.setKeplerAppId(mContext, mKeplerAppId);
			QiyiPrefUtils.setClientId(mContext,basicParam.getClientId());

			// Both values go through DataUtil.getNotNullString before the compare. Only when the
			// stored connect extra data differs is the new value saved and
			// QiyiPushManager.resetStart called.
			String connectExtraData = QiyiPrefUtils.getConnectExtraData(mContext);
			if(TextUtils.equals(DataUtil.getNotNullString(connectExtraData), DataUtil.getNotNullString((basicParam.getConnectExtraData()))))
			{
			}
			else
			{
				QiyiPrefUtils.setConnectExtraData(mContext,basicParam.getConnectExtraData());
				QiyiPushManager.resetStart();
			}

		}
	}
	
	private void gStartWork(final Context context) {

		logd("gStartWork");

		initContext(context);

		userStop = false;

		new Thread() {

			@Override
			public void run() {

				String deviceId = getGlobalDeviceId();
				mPushType = getGlobalPushType();

				logd("gStartWork mPushType = " + mPushType + " isInit = " + isInit);

				boolean needUpdatePushType = false;
				// Only a process that has run init asks the server; otherwise the cached or saved
				// list is used as it is.
				if (isInit) {
					needUpdatePushType = true;
				}

				if (needUpdatePushType) {
					mPushType = NetUtils.getPushType(mContext, getGlobalQiyiDeviceId(), deviceId, mPlatform,
                            QiyiPrefUtils.getClientId(getContext()), getGlobalPassPortId(), getGlobalKeplerAppId(), getGlobalAppVer(), localArea.value());

					logd("gStartWork new mPushType = " + mPushType);

					// mPushType is null or empty here, so getGlobalPushType reloads the list saved
					// through QiyiPrefUtils.getPushType.
					if (mPushType == null || mPushType.size() == 0) {
						mPushType = getGlobalPushType();
						logd("gStartWork get saved mPushType = " + mPushType);
					}

				}

				// With no type from either source, nothing is started.
				if (mPushType == null || mPushType.size() == 0) {
					logd("gStartWork error type empty");
					return;
				}

					// userStop is read here, after the network call, so a value set while the
					// thread was fetching still takes effect.
					if(userStop)
					{
						logd("userStop return");
						mPushType = null;
					}
					else {
						PushTypeUtils.startPushService(context,mPushType);
					}

			}
			
		}.start();
		
	}
	
	/**
	 * The getters below share one pattern: a zero, negative or empty field is reloaded from
	 * QiyiPrefUtils, where gInit stored it, and cached back into the field; the int result is
	 * narrowed to short.
	 */
	private short getGlobalAppId(){
		if (mAppId <= 0) {
			mAppId = (short) QiyiPrefUtils.getAppId(mContext);
		}
		return mAppId;
	}

	private short getGlobalKeplerAppId(){

		if (mKeplerAppId <= 0) {
			mKeplerAppId = (short) QiyiPrefUtils.getKeplerAppId(mContext);
		}

		return mKeplerAppId;
	}

	private List<DataConst.PushType> getGlobalPushType(){
		if (mPushType == null || mPushType.size() == 0) {
			mPushType = QiyiPrefUtils.getPushType(mContext);
		}
		return mPushType;
	}
	
	private String getGlobalDeviceId(){
		if (TextUtils.isEmpty(mDeviceId)) {
			mDeviceId = QiyiPrefUtils.getDeviceId(mContext);
		}
		return mDeviceId;
	}

	private String getGlobalQiyiDeviceId(){
		if (TextUtils.isEmpty(mQiyiDeviceId)) {
			mQiyiDeviceId = QiyiPrefUtils.getQiyiDeviceId(mContext);
		}
		return mQiyiDeviceId;
	}

	private String getGlobalPackageName(){
		if (TextUtils.isEmpty(mPackageName)) {
			mPackageName = QiyiPrefUtils.getPackageName(mContext);
		}
		return mPackageName;
	}

	private String getGlobalAppVer(){
		if (TextUtils.isEmpty(mAppVer)) {
			mAppVer = QiyiPrefUtils.getAppVer(mContext);
		}
		return mAppVer;
	}
	
	private Context getGlobalContext(){
		return mContext;
	}
	/**
	 * Unlike the other getters, this one falls back to HCPrefUtils.getUid, and only when a context
	 * is set; otherwise a null or empty value is returned unchanged.
	 */
	private String getGlobalPassPortId(){
		if (TextUtils.isEmpty(mPassPortId) && mContext != null) {
			mPassPortId = HCPrefUtils.getUid(mContext);
		}

		return mPassPortId;
	}

	private void gEnableDebugMode(boolean flag) {
		LogUtils.setDebug(flag);
	}

	private void logd(String message){
		LogUtils.logd("GlobalManager", message);
	}

	/**
	 * The parameters are stored before QiyiPushManager.init runs.
	 */
	public static void init(BasicPushInitParam baseParam){
        LogUtils.logAlways("GlobalManager", "push init versionName: v3.0.43 buildDate: 2017-1122-0954");
		mInstance.gInit(baseParam);
		QiyiPushManager.init();
	}
	
	/**
	 * Returns at once; each call starts a new thread for the push-type fetch and service start.
	 */
	public static void startWork(Context context){
		mInstance.gStartWork(context);
	}
	
	public static short getAppId(){
		return mInstance.getGlobalAppId();
	}

	public static short getKeplerAppId(){
		return mInstance.getGlobalKeplerAppId();
	}

	public static String getDeviceId(){
		return mInstance.getGlobalDeviceId();
	}

	public static String getQiyiDeviceId(){
		return mInstance.getGlobalQiyiDeviceId();
	}
	
	public static void initContext(Context context)
	{
		mInstance.gInitContext(context, true);
	}
	
	public static void initContextWhenNoExist(Context context)
	{
		mInstance.gInitContext(context, false);
	}
	
	public static String getPassPortId() {
		return mInstance.getGlobalPassPortId();
	}

	public static String getAppVer(){
		return mInstance.getGlobalAppVer();
	}
	
	public static Context getContext(){
		return mInstance.getGlobalContext();
	}

	public static String getPackageName(){
		return mInstance.getGlobalPackageName();
	}

	public static void enableDebugMode(boolean debugEnabled) {
		LogUtils.logd("GlobalManager", "enableDebugMode debugEnabled = " + debugEnabled);
		mInstance.gEnableDebugMode(debugEnabled);
	}
}
