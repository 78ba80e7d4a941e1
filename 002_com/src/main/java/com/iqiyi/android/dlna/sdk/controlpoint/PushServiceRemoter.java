/*
 * Connects this phone to a cloud IM service so that devices reachable through it can be handed to
 * a MediaControlPoint. start validates its arguments and initialises the IM SDK with this object
 * as the callback. It then gets a user id and token by HTTP sign-in, unless an earlier run already
 * stored them, logs in to the IM service and waits for the result. Once logged in, it asks the
 * server for the controller devices bound to this account. Each device found by IM_GetControllers
 * or IM_Bind becomes a Device passed to the control point, and incoming notices reach the control
 * point through onNoticeReceive; all state lives in the single instance from getInstance.
 */
package com.iqiyi.android.dlna.sdk.controlpoint;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.hcim.connector.Connector;
import com.iqiyi.hcim.core.im.HCConfig;
import com.iqiyi.hcim.core.im.HCLogin;
import com.iqiyi.hcim.core.im.HCSDK;
import com.iqiyi.hcim.core.im.HCSender;
import com.iqiyi.hcim.entity.BaseCommand;
import com.iqiyi.hcim.entity.BaseError;
import com.iqiyi.hcim.entity.BaseNotice;
import com.iqiyi.hcim.entity.ImDevice;
import com.iqiyi.hcim.entity.ImLoginInfo;
import com.iqiyi.hcim.service.IMBinder;
import com.iqiyi.hcim.service.IMService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.cybergarage.upnp.Device;

/**
 * Implements the IM SDK callback so that IM_Init can register this instance to receive notices,
 * acks, commands and errors.
 */
public class PushServiceRemoter implements IMBinder.ImNewFeatureCallback{
	public static final String TAG = "PushServiceRemoter";
	/**
	 * Base address shared by the sign-in, bind and queryDevice requests.
	 */
	private static final String mApiHost = "https://landerel-api.iqiyi.com";

	/**
	 * Created on the first getInstance call and then reused, so a later start sees the user id and
	 * token left by an earlier one.
	 */
	private static PushServiceRemoter mPushServiceRemoter = null;

	private Context mContext;
	private String mDeviceType;
	/**
	 * Built in start as channelId + "_" + account, so channel "c1" and account "a9" give "c1_a9".
	 * It is sent as deviceId to sign-in and queryDevice and as mobileDeviceId to bind.
	 */
	private String mAccount;
	private String mDeviceId;
	private String mUidType;
	private String mClientVersion;
	private String mProcessName;

	private String mChannelId;

	/**
	 * Set together with mAuthToken only when IM_SignIn succeeds. Once both are non-empty, later
	 * start calls skip sign-in and reuse them.
	 */
	private String mUserId;

	private String mAuthToken;

	/**
	 * Set true only by the login success callback, and false by the failure callback or by stop.
	 * IM_Connect reports this value after its wait.
	 */
	private boolean mServiceStarted = false;

	/**
	 * Must be set through setControlPoint before IM_Bind, IM_GetControllers or an incoming notice
	 * runs, because those paths call it directly.
	 */
	private MediaControlPoint mControlPoint = null;
	/**
	 * Monitor that IM_Connect waits on; the login success callback and both logout callbacks
	 * notify it.
	 */
	private final Object loginLock = new Object();

	public String getUserId(){
		return mUserId;
	}

	public String getDeviceId(){
		return mDeviceId;
	}

	public void setControlPoint(MediaControlPoint controlPoint) {
		this.mControlPoint = controlPoint;
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static PushServiceRemoter getInstance(){
		if (mPushServiceRemoter == null)
			mPushServiceRemoter =  new PushServiceRemoter();
		return mPushServiceRemoter;
	}

	/**
	 * Returns true only when the IM login succeeds within IM_Connect's wait. The result of
	 * IM_GetControllers does not change the return value. The method is synchronized, so start and
	 * stop calls run one after another.
	 */
	public synchronized boolean start(Context context, String deviceType, String account, String deviceId, String channelId, String uidtype, String processName,
			String clientVersion) {
		Log.i(TAG, "start..." + "deviceType=" + deviceType + "...account=" + account + "...deviceId=" + deviceId + "...channelId=" + channelId + "...uidType=" + uidtype + "...processName=" + processName + "...clientVersion=" + clientVersion);
		boolean bReturn = false;

		// processName is not checked here. When it is empty, IM_Init leaves the SDK's process name
		// unset.
		if(TextUtils.isEmpty(deviceType)
				|| TextUtils.isEmpty(deviceId)
				|| TextUtils.isEmpty(channelId)
				|| TextUtils.isEmpty(account)
				|| TextUtils.isEmpty(uidtype)
				|| TextUtils.isEmpty(clientVersion)
				|| context == null) {
			Log.i(TAG, "start..." + "[Fail] [Invalid Arguments]");
			return bReturn;
		}
		
		mContext = context;

		mDeviceType = deviceType;
		mChannelId = channelId;
		// The check uses the id and token kept from a previous run, before any field is
		// overwritten, so it decides whether sign-in can be skipped.
		boolean isTokenValid = false;
		if ( !TextUtils.isEmpty(mUserId) &&
			!TextUtils.isEmpty(mAuthToken) ) {
			isTokenValid = true;
		}
		mAccount = mChannelId + "_" + account;
		mDeviceId = deviceId;
		mUidType = uidtype;
		mProcessName = processName;
		mClientVersion = clientVersion;

		bReturn = false;

		// Runs on every start, before any login. It needs mClientVersion, mDeviceId and
		// mProcessName, which are assigned just above.
		IM_Init();

		// Reuse the existing token if there is one, otherwise sign in first
		if ( isTokenValid ) {
			// If login with a reused token fails, start returns false without falling back to a
			// new sign-in.
			if ( IM_Connect(mUserId, mAuthToken) ) {
				// Service On
				IM_GetControllers();

				bReturn = true;
			}
		} else {
			// Sign In
			if(IM_SignIn()) {
				// sign in successed
				if ( IM_Connect(mUserId, mAuthToken) ) {
					// Service On
					IM_GetControllers();

					bReturn = true;
				}
			}
		}

		return bReturn;
	}

	/**
	 * Asks for logout without waiting for its callback, clears the started flag at once and always
	 * returns true.
	 */
	public synchronized boolean stop(){
		IM_Disconnect();

		mServiceStarted = false;

		return true;
	}

	/**
	 * Configures the IM SDK from the fields set in start, then registers this object for incoming
	 * events. Later logins depend on both steps.
	 */
	private void IM_Init() {
		Log.i(TAG, "IM_Init...");

		// First, set im config.
		HCConfig config = new HCConfig();
		config.setDebuggerEnable(true);
		config.setResource("phone");
		config.setClientVersion(mClientVersion);
		config.setUniqueId(mDeviceId);
		// set im config's business id and business directory.
		config.setBusiness("landerel");
		config.setDirectory("landerelDemo");
		// set auth type, we use qtoken to do login.
		config.setAuthType(Connector.SaslType.QTOKEN);
		// set service name for im server settings.
		config.setServiceName("landerel");
		// Without a process name, the SDK keeps its own default.
		if ( !TextUtils.isEmpty(mProcessName) ) {
			config.setProcessName(mProcessName);
		}
		config.setAllowBackup(true);
		// ok, it's time to init im with config we set above.
		HCSDK.init(mContext, config);

		// Second, set callbacks for message senders and receivers with ImBinder Object.
		IMService.getImBinder().setImNewFeatureCallback(this);

	}

	/**
	 * Posts a form to the sign-in endpoint and, on HTTP 200, stores data.token and data.uid. A
	 * non-200 status or any exception, including a missing data, token or uid field, returns false
	 * and leaves the earlier id and token unchanged.
	 */
	private boolean IM_SignIn() {
		Log.i(TAG, "IM_SignIn..." );
		boolean bReturn = false;
		
		try {
			String url = mApiHost + "/cloudcast/au/mobile";

			HttpPost request = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();

			// Both connecting and reading time out after 10000 ms, which is 10 s.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("operate", "0"));
			params.add(new BasicNameValuePair("deviceType", mDeviceType));
			// The server's deviceId field carries the channel-prefixed account, not mDeviceId.
			params.add(new BasicNameValuePair("deviceId", mAccount));
			params.add(new BasicNameValuePair("uidType", mUidType));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			request.setEntity(ent);

			HttpClient client = new DefaultHttpClient(httpParams);
			HttpResponse response = client.execute(request);
			Log.i(TAG, "IM_SignIn..." + "HttpResponse="+response.toString());

			if(response!=null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) 
			{
				InputStream is = response.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Collects the whole body in 10 KB chunks before decoding it as UTF-8 once, so a
				// multibyte character split across two chunks is still decoded correctly.
				byte[] buffer = new byte[10240];
				int len;
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				String content = new String(baos.toByteArray(), "UTF-8");
				baos.close();

				Log.i(TAG, "IM_SignIn..." + "content received");

				// {"code":0,"data":{"token":"<token>","uid":"<uid>"},"msg":"ok"}
				JsonParser parser = new JsonParser();
				// A body that is not a JSON object throws here and is caught below as a failed
				// sign-in.
				JsonObject object = parser.parse(content).getAsJsonObject();
				JsonObject data = object.getAsJsonObject("data");
				String atoken=data.get("token").getAsString();
				String userid=data.get("uid").getAsString();

				Log.i(TAG, "IM_SignIn..." + "userid=" + userid);

				mUserId = userid;
				mAuthToken = atoken;

				bReturn = true;
			}
			else {
				Log.e(TAG, "IM_SignIn..." + "[Fail]");
				bReturn = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "IM_SignIn..." + "[Exception]");
			e.printStackTrace();
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Starts an asynchronous login and then blocks the calling thread for up to 15 s on loginLock.
	 * It returns whatever mServiceStarted holds afterwards. The failure callback does not notify
	 * the lock, so a failed login returns false only when the wait times out.
	 */
	public boolean IM_Connect(String userId, String authToken) {
		Log.i(TAG, "IM_Connect..." + "userId=" + userId);
		boolean bReturn = false;
		
		// Empty credentials return false at once, without contacting the IM service.
		if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(authToken)) {
			Log.e(TAG, "IM_Connect..." + "[FAIL]");
			return bReturn;
		}

		ImDevice imDevice = new ImDevice().setDeviceName("landerel-demo");
		ImLoginInfo loginInfo = new ImLoginInfo(userId, authToken, ImLoginInfo.LoginType.manual);
		HCLogin.getInstance().login(loginInfo, imDevice, new HCLogin.Callback() {
				@Override
				public void onSuccess() {
					Log.i(TAG, "IM Connect..." + "[Success]");
					// service will be start only here when the im sdk connected and work!
					mServiceStarted = true;
					// Wakes the thread blocked in IM_Connect, so a successful login returns as
					// soon as the flag is set.
					synchronized (loginLock) {
						loginLock.notifyAll();
					}
				}
				@Override
				public void onFailure(HCLogin.ResultCode reason) {
					Log.i(TAG, "IM Connect..." + "[Fail]" + "..." + "reason=" + reason);
					mServiceStarted = false;
				}
			});

		Log.d(TAG, "IM Connect..." + "[Wait]" + "[Start]");
		synchronized (loginLock) {
			try{
				// The wait is capped at 15000 ms. An interrupt ends it early, and the result is
				// whatever the flag holds at that moment.
				loginLock.wait(15000);
			}catch(InterruptedException e){
				Log.d(TAG, "IM Connect..." + "[Wait]" + "[Failure]" + ", " + "mServiceStarted="+mServiceStarted);
				e.printStackTrace();
			}
		}
		Log.d(TAG, "IM Connect..." + "[Wait]" + "[End]" + ", " + "mServiceStarted="+mServiceStarted);

		bReturn = mServiceStarted;

		return bReturn;
	}

	/**
	 * Returns right away; the logout result only shows in the log and in the notify that wakes any
	 * waiting IM_Connect.
	 */
	public void IM_Disconnect() {
		Log.i(TAG, "IM_Disconnect...");

		HCLogin.getInstance().logout(new HCLogin.Callback() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "IM_Disconnect..." + "[Success]");
				synchronized (loginLock) {
					loginLock.notifyAll();
				}
			}
			@Override
			public void onFailure(HCLogin.ResultCode reason) {
				Log.i(TAG, "IM_Disconnect..." + "[Fail]" + "..." + "reason=" + reason);
				synchronized (loginLock) {
					loginLock.notifyAll();
				}
			}
		});
	}

	/**
	 * Returns false for any empty argument. true only means the notice was handed to the sender,
	 * not that it was delivered.
	 */
	public boolean IM_SendNotice(String targetId, String type, String content) {
		Log.i(TAG, "IM_SendNotice..." + "targetId=" + targetId + "..." + "type=" + type + "..." + "content=" + content);
		boolean bReturn = false;
		
		if (TextUtils.isEmpty(targetId)
				|| TextUtils.isEmpty(type)
				|| TextUtils.isEmpty(content)) {
			return bReturn;
		}
		
		BaseNotice notice = new BaseNotice(content);

		// The custom type tells the receiver what to do with the notice's body.
		notice.setCustomType(type);
		notice.setTo(targetId);
		// The sender id is the mUserId stored at sign-in, so this needs a prior successful start.
		notice.setFrom(mUserId);
		HCSender.getInstance().sendNotice(notice);

		bReturn = true;

		return bReturn;
	}

	/**
	 * Posts a bind request for the given device and, on HTTP 200, builds a Device from the
	 * response. Operate "0" reports the device as added and "1" as removed. Any other value still
	 * parses the response and returns true without notifying the control point.
	 */
	public boolean IM_Bind(String operate, String targetDeviceId) {
		Log.i(TAG, "IM_Bind..." + "operate=" + operate + "..." + "targetDeviceId=" + targetDeviceId);
		boolean bReturn = false;
		
		try {
			String url = mApiHost + "/cloudcast/bind";

			HttpPost request = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("operate", operate));
			params.add(new BasicNameValuePair("tvDeviceId", targetDeviceId));
			params.add(new BasicNameValuePair("mobileDeviceId", mAccount));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			request.setEntity(ent);

			HttpClient client = new DefaultHttpClient(httpParams);
			HttpResponse response = client.execute(request);
			Log.i(TAG, "IM_Bind..." + "HttpResponse="+response.toString());

			if(response!=null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) 
			{
				InputStream is = response.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[10240];
				int len;
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				String content = new String(baos.toByteArray(), "UTF-8");
				baos.close();

				Log.i(TAG, "IM_Bind..." + "content=" + content);

				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse(content).getAsJsonObject();
				JsonObject data = object.getAsJsonObject("data");

				// Each optional response field becomes an empty string when it is absent, so the
				// log lines and setters below always receive a string.
				JsonElement tifuid = data.get("imUid");
				String timuid="";
				if(tifuid==null)
				{
					timuid = "";
				}
				else
				{
					timuid=tifuid.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "imUid=" + timuid);

				JsonElement tifdeviceId = data.get("deviceId");
				String tdeviceId="";
				if(tifdeviceId==null)
				{
					tdeviceId = "";
				}
				else
				{
					tdeviceId=tifdeviceId.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "deviceId=" + tdeviceId);

				JsonElement tifdeviceVersion = data.get("deviceVersion");
				String tdeviceVersion="";
				if(tifdeviceVersion==null)
				{
					tdeviceVersion = "";
				}
				else
				{
					tdeviceVersion=tifdeviceVersion.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "deviceVersion=" + tdeviceVersion);

				JsonElement tifdeviceName = data.get("deviceName");
				String tdeviceName="";
				if(tifdeviceName==null)
				{
					tdeviceName = "";
				}
				else
				{
					tdeviceName=tifdeviceName.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "deviceName=" + tdeviceName);

				JsonElement tifbitmap = data.get("bitmap");
				String tbitmap="";
				if(tifbitmap==null)
				{
					tbitmap = "";
				}
				else
				{
					tbitmap=tifbitmap.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "bitmap=" + tbitmap);

				JsonElement tifext = data.get("ext");
				String text="";
				if(tifext==null)
				{
					text = "";
				}
				else
				{
					text=tifext.getAsString();
				}
				Log.i(TAG, "IM_Bind..." + "ext=" + text);

				// The device is filled from the response: the IM id, the serial and name, the
				// version and the feature bitmap.
				Device device = new Device();
				device.setDeviceMode(4);
				device.setImId(timuid);
				device.setLanderelSN(tdeviceId);
				// An absent deviceVersion leaves "", which Integer.valueOf rejects. The outer
				// catch then returns false and the control point is not told.
				device.setQiyiDeviceVersion(Integer.valueOf(tdeviceVersion));
				device.setInternalFriendlyName(tdeviceName);
				// Integer.decode accepts decimal or hex, so "32768" and "0x8000" give the same
				// bitmap.
				device.setLanderelFeatureBitmap(Integer.decode(tbitmap));
				// The loop runs once. Its inner try means that a missing or unparsable ext only
				// leaves the fields below unset, while the device is still reported. For example,
				// an empty ext parses to JSON null, getAsJsonObject throws, and market channel,
				// PCBA and UDN stay unset.
				do {
					try {
						JsonParser parsertrs = new JsonParser();
						JsonObject txtobj=parsertrs.parse(text).getAsJsonObject();
						JsonElement tiftvguomarketchannel = txtobj.get("TVGUOMARKETCHANNEL");
						String ttvguomarketchannel="";
						if(tiftvguomarketchannel==null)
						{
							ttvguomarketchannel = "";
						}
						else
						{
							ttvguomarketchannel=txtobj.get("TVGUOMARKETCHANNEL").getAsString();
						}
						// This decode runs before PCBA and UUID are read. A missing market channel
						// decodes "" and throws, so those two fields are skipped as well.
						device.setLanderelMarketChannel(Long.decode(ttvguomarketchannel));

						JsonElement tiftvguopcba = txtobj.get("TVGUOPCBA");
						String ttvguopcba="";
						if(tiftvguopcba==null)
						{
							ttvguopcba = "";
						}
						else
						{
							ttvguopcba=txtobj.get("TVGUOPCBA").getAsString();
						}
						device.setLanderelPCBA(ttvguopcba);

						JsonElement tiftvguouuid = txtobj.get("TVGUOUUID");
						String ttvguouuid="";
						if(tiftvguouuid==null)
						{
							ttvguouuid = "";
						}
						else
						{
							ttvguouuid=txtobj.get("TVGUOUUID").getAsString();
						}
						Log.i(TAG, "IM_Bind..." + "market=" + ttvguomarketchannel + "..." + "pcba=" + ttvguopcba + "..." + "uuid=" + ttvguouuid);
						// The UDN comes from the ext object's TVGUOUUID entry.
						device.setUDN(ttvguouuid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (false);

				// TextUtils.equals tolerates a null operate, which matches neither branch.
				if(TextUtils.equals("0", operate)) {
					mControlPoint.onImDeviceAdded(device);
				}
				else if(TextUtils.equals("1", operate)) {
					mControlPoint.onImDeviceRemoved(device);
				}

				bReturn = true;
			}
			else {
				Log.e(TAG, "IM_Bind..." + "[Fail]");
				bReturn = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "IM_Bind..." + "[Exception]");
			e.printStackTrace();
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Sends a GET with the device type and account and walks the data array, turning each entry
	 * into a Device. An empty array returns true without any callback. A missing data array, or a
	 * bad entry such as an absent deviceVersion, throws to the outer catch and returns false, but
	 * entries before it have already been added.
	 */
	public boolean IM_GetControllers() {
		Log.i(TAG, "IM_GetControllers..." + "deviceType=" + mDeviceType + "..." + "mAccount=" + mAccount);
		boolean bReturn = false;

		try {
			// Both values are URL-encoded, so spaces become "+" and an underscore, as in "c1_a9",
			// passes through unchanged.
			String url = mApiHost + "/cloudcast/queryDevice?deviceType=" + URLEncoder.encode(mDeviceType, "UTF-8") + "&deviceId=" + URLEncoder.encode(mAccount, "UTF-8");

			HttpURLConnection httpURLConnection = (HttpURLConnection)(new URL(url).openConnection());
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(false);
			httpURLConnection.connect();

			int respCode = httpURLConnection.getResponseCode();
			if (respCode == HttpStatus.SC_OK) {
				InputStream inputStream = httpURLConnection.getInputStream();
				ByteArrayOutputStream resultByteStream = new ByteArrayOutputStream();
				byte[] buf = new byte[10240];
				int len = 0;
				while ((len = inputStream.read(buf)) != -1) {
					resultByteStream.write(buf, 0, len);  
				}
				inputStream.close();
				// The whole buffer is decoded at once, for the same multibyte reason as in
				// IM_SignIn.
				String content = resultByteStream.toString("UTF-8");
				resultByteStream.close();

				Log.i(TAG, "IM_GetControllers..." + "content=" + content);

				// May Multi-Controllers
				//{"code":"0","msg":"OK","data":[{"imUid":"<imUid>","deviceId":"<deviceId>","deviceName":"<deviceName>","bitmap":"32768","deviceVersion":"0","rstatus":"0"}]}
				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse(content).getAsJsonObject();
				JsonArray dataArray = object.getAsJsonArray("data");
				Iterator<JsonElement> it = dataArray.iterator();
				while(it.hasNext()) {
					// Each array element must be a JSON object, or the cast throws and ends the
					// whole query.
					JsonObject objData = it.next().getAsJsonObject();

					JsonElement tifuid = objData.get("imUid");
					String timuid="";
					if(tifuid==null)
					{
						timuid = "";
					}
					else
					{
						timuid=tifuid.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "imUid=" + timuid);

					JsonElement tifdeviceId = objData.get("deviceId");
					String tdeviceId="";
					if(tifdeviceId==null)
					{
						tdeviceId = "";
					}
					else
					{
						tdeviceId=tifdeviceId.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "deviceId=" + tdeviceId);

					JsonElement tifdeviceVersion = objData.get("deviceVersion");
					String tdeviceVersion="";
					if(tifdeviceVersion==null)
					{
						tdeviceVersion = "";
					}
					else
					{
						tdeviceVersion=tifdeviceVersion.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "deviceVersion=" + tdeviceVersion);

					JsonElement tifdeviceName = objData.get("deviceName");
					String tdeviceName="";
					if(tifdeviceName==null)
					{
						tdeviceName = "";
					}
					else
					{
						tdeviceName=tifdeviceName.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "deviceName=" + tdeviceName);

					JsonElement tifbitmap = objData.get("bitmap");
					String tbitmap="";
					if(tifbitmap==null)
					{
						tbitmap = "";
					}
					else
					{
						tbitmap=tifbitmap.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "bitmap=" + tbitmap);

					JsonElement tifext = objData.get("ext");
					String text="";
					if(tifext==null)
					{
						text = "";
					}
					else
					{
						text=tifext.getAsString();
					}
					Log.i(TAG, "IM_GetControllers..." + "ext=" + text);

					Device device = new Device();
					device.setDeviceMode(4);
					device.setImId(timuid);
					device.setLanderelSN(tdeviceId);
					device.setQiyiDeviceVersion(Integer.valueOf(tdeviceVersion));
					device.setInternalFriendlyName(tdeviceName);
					device.setLanderelFeatureBitmap(Integer.decode(tbitmap));
					// The ext handling matches IM_Bind: a bad ext leaves the market channel, PCBA
					// or UDN unset but keeps the device.
					do {
						try {
							JsonParser parsertrs = new JsonParser();
							JsonObject txtobj=parsertrs.parse(text).getAsJsonObject();
							JsonElement tiftvguomarketchannel = txtobj.get("TVGUOMARKETCHANNEL");
							String ttvguomarketchannel="";
							if(tiftvguomarketchannel==null)
							{
								ttvguomarketchannel = "";
							}
							else
							{
								ttvguomarketchannel=txtobj.get("TVGUOMARKETCHANNEL").getAsString();
							}
							device.setLanderelMarketChannel(Long.decode(ttvguomarketchannel));

							JsonElement tiftvguopcba = txtobj.get("TVGUOPCBA");
							String ttvguopcba="";
							if(tiftvguopcba==null)
							{
								ttvguopcba = "";
							}
							else
							{
								ttvguopcba=txtobj.get("TVGUOPCBA").getAsString();
							}
							device.setLanderelPCBA(ttvguopcba);

							JsonElement tiftvguouuid = txtobj.get("TVGUOUUID");
							String ttvguouuid="";
							if(tiftvguouuid==null)
							{
								ttvguouuid = "";
							}
							else
							{
								ttvguouuid=txtobj.get("TVGUOUUID").getAsString();
							}
							Log.i(TAG, "IM_GetControllers..." + "market=" + ttvguomarketchannel + "..." + "pcba=" + ttvguopcba + "..." + "uuid=" + ttvguouuid);
							device.setUDN(ttvguouuid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (false);

					// Every parsed entry is reported as added; this path never reports a removal.
					mControlPoint.onImDeviceAdded(device);
				}

				bReturn = true;
			}
			else {
				Log.e(TAG, "IM_GetControllers..." + "[Fail]" + "..." + "responseCode=" + respCode);

				bReturn = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "IM_GetControllers..." + "[Exception]");
			e.printStackTrace();
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Called by the IM SDK for incoming notices, after IM_Init has registered this object.
	 * Forwards the sender, custom type and body to the control point and always reports the notice
	 * as handled.
	 */
	@Override
	public boolean onNoticeReceive(BaseNotice baseNotice) {
		Log.i(TAG, "onNoticeReceive..." + "from=" + baseNotice.getFrom() + "..." + "type=" + baseNotice.getCustomType() + "..." + "body=" + baseNotice.getBody());

		mControlPoint.onImMessageReceived(baseNotice.getFrom(), baseNotice.getCustomType(), baseNotice.getBody());

		return true;
	}

	/**
	 * Message acks are ignored.
	 */
	@Override
	public void onMessageAckReceive(String s) {

	}

	/**
	 * Commands are accepted without any action.
	 */
	@Override
	public boolean onCommandReceive(BaseCommand baseCommand) {
		return true;
	}

	/**
	 * Errors from the IM SDK are ignored.
	 */
	@Override
	public void onErrorReceive(BaseError baseError) {

	}
}
