/*
 * Registers the device with an HTTP API, logs into an IM service with the returned uid and token,
 * and relays JSON notices between remote controllers and local listeners. start runs IM_Init, then
 * IM_SignIn unless saved credentials can be reused, then IM_Connect, which blocks until a login
 * callback, and finally IM_GetControllers to seed mClients. Incoming notices reach onNoticeReceive
 * and are routed by custom type to the long, short or control dispatcher. Outgoing notify and
 * rename send one notice to each id in mClients. mServiceStarted is set by the login callbacks and
 * cleared by stop, and it gates both rename and notify.
 */
package com.iqiyi.android.dlna.sdk.mediarenderer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.android.dlna.sdk.dlnahttpserver.RacingStrategy;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Registered with the IM binder in IM_Init, so the IM service calls back into this instance for
 * every incoming notice, command, ack and error.
 */
public class PushServiceController implements IMBinder.ImNewFeatureCallback {

	private static final String TAG = "PushServiceController";

	/**
	 * Assigned by start and used by IM_Init and BroadcastKeplerEvent, so neither works before
	 * start has run.
	 */
	private Context mContext;
	/**
	 * Base URL that every HTTP path is appended to; while it is empty, start returns false without
	 * touching any state.
	 */
	private String mApiHost = "";

	// Saved params
	private String mUserId;
	private String mAuthToken;
	private String mUuid;
    /**
     * Passed as the first argument to the long message listener for every dispatched long command.
     */
    private static final int KEPLER_INSTANCE_ID=2;

	// Current sign-in params
	private String mDeviceType;
	private String mDeviceId;
	private String mUidType;
	private String mDeviceVersion;
	private String mDeviceName;
	private String mBitmap;
	private String mPcba;
	private String mMarket;

	/**
	 * True only between a successful IM login callback and the next login failure or stop; notify
	 * and rename do nothing useful while it is false.
	 */
	private boolean mServiceStarted = false;

	/**
	 * IM user ids of the controllers that receive fan-out notices. As a concurrent sorted set it
	 * drops duplicate ids and can be changed by IM callbacks while another thread reads it.
	 */
	private ConcurrentSkipListSet<String> mClients = new ConcurrentSkipListSet<String>();

	/**
	 * Lazily created singleton with no locking; the login success callback reaches this instance
	 * through getInstance.
	 */
	private static PushServiceController mPushServiceController = null;
	private QuicklySendMessageListener mShortMessageListener = null;
	private QiyiDLNAListener mLongMessageListener = null;

	/**
	 * Holds content that notify could not send while the service was down; the login success
	 * callback resends it, and stop and a successful send clear it.
	 */
	private String lastNotifyContent;

	public void setUuid(String $uuid){
		Log.i(TAG,"setUuid..." + $uuid);
		mUuid = $uuid;
	}

	public void setShortMessageListener(QuicklySendMessageListener $listener){
		Log.i(TAG,"setShortMessageListener...listener=" + $listener);
		mShortMessageListener = $listener;
	}

	public void setLongMessageListener(QiyiDLNAListener $listener){
		Log.i(TAG,"setLongMessageListener...listener=" + $listener);
		mLongMessageListener = $listener;
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static PushServiceController getInstance() {
		if (mPushServiceController == null) {
			mPushServiceController = new PushServiceController();
		}
		return mPushServiceController;
	}

	/**
	 * An empty or null host is ignored, so an earlier host stays in effect.
	 */
	public void setImHost(String host) {
		if (TextUtils.isEmpty(host)) {
			Log.i(TAG, "setImHost host is empty");
		} else {
			mApiHost = host;
			Log.i(TAG, "setImHost mApiHost is " + mApiHost);
		}

	}

	/**
	 * Synchronized and blocking: it can wait for two 10 s HTTP timeouts plus the 15 s login wait.
	 * It returns true only when sign-in (or reuse), IM login and the controller query all succeed.
	 */
	public synchronized boolean start(Context $context, String $deviceType,
									  String $deviceId, String $uidType, String $deviceVersion,
									  String $deviceName, String $bitmap, String $pcba, String $market) {
		Log.i(TAG, "start..."
				+ "deviceType=" + $deviceType
				+ "...deviceId=" + $deviceId
				+ "...uidType=" + $uidType
				+ "...deviceVersion=" + $deviceVersion
				+ "...deviceName=" + $deviceName
				+ "...bitmap=" + $bitmap
				+ "...pcba=" + $pcba
				+ "...market=" + $market);

		if (TextUtils.isEmpty(mApiHost)) {
			Log.i(TAG, "start fail mApiHost is empty");
		} else {
			// SignIn is skipped when the device name is unchanged
			// and credentials from an earlier SignIn are saved.
			final boolean skip_signin =
					TextUtils.equals(mDeviceName, $deviceName)
							&& !TextUtils.isEmpty(mUserId)
							&& !TextUtils.isEmpty(mAuthToken);

			// These assignments must follow the skip_signin check, because that check compares the
			// new name against the previous mDeviceName. For example, a first start has no mUserId
			// and signs in; a second start with the same name reuses the saved uid and token.
			mContext = $context;
			mDeviceType = $deviceType;
			mDeviceId = $deviceId;
			mUidType = $uidType;
			mDeviceVersion = $deviceVersion;
			mDeviceName = $deviceName;
			mBitmap = $bitmap;
			mPcba = $pcba;
			mMarket = $market;

			// Do SignIn flow
			boolean flow_result = false;

            // Runs on every start, before login, so the SDK is configured with the current
            // mDeviceId and this object is registered for callbacks.
            IM_Init();

			// When IM_GetControllers fails, flow_result stays false even though the IM login
			// already succeeded.
			if (skip_signin)
			{
				// IM Connect flow
				if (IM_Connect(mUserId, mAuthToken)) {
					// Get initial remote controllers
					IM_GetControllers();
					flow_result = true;
				}
			}
			else {

				if (IM_SignIn()) {
					// IM Connect flow
					if (IM_Connect(mUserId, mAuthToken)) {
						// Get initial remote controllers
						IM_GetControllers();
						flow_result = true;
					}
				}
			}
			return flow_result;
		}
		return false;
	}

	/**
	 * Returns the live set rather than a copy, so callers see later additions and removals.
	 */
	public ConcurrentSkipListSet getClients() {
		return mClients;
	}

	/**
	 * Logout is asynchronous, but the client list, started flag and pending notice are cleared at
	 * once, so no notice goes out after stop returns.
	 */
	public synchronized boolean stop() {
		IM_Disconnect();
		mClients.clear();
		mServiceStarted = false;
		lastNotifyContent = null;
		return true;
	}

	/**
	 * Acts only while connected and only when the name really changes; otherwise it just logs a
	 * skip.
	 */
	public synchronized void rename(String $name) {
		Log.i(TAG, "rename..." + $name);

		// mDeviceName is updated before IM_Rename, because IM_Rename sends the field, not the
		// argument.
		if (mServiceStarted && !TextUtils.equals(mDeviceName, $name)) {

			// Update new device name
			mDeviceName = $name;

			if (IM_Rename()) {
				Log.i(TAG, "rename...[Success]");
				// Notify all controller the name has changed
				JsonObject obj = new JsonObject();
				// Each controller gets CMD_ID "RENAME#<deviceId>#<newName>", for example
				// "RENAME#abc#Living Room".
				obj.addProperty("CMD_ID", "RENAME#" + mDeviceId + "#" + $name);
				String content = obj.toString();
				// Iterates over a snapshot, so callbacks that add or remove clients during the
				// loop do not affect this send.
				for (String clientUserId : new ArrayList<String>(mClients)) {
					Log.i(TAG, "rename..." + clientUserId + "..." + content);
					BaseNotice notice = new BaseNotice(content);
					notice.setCustomType("json_notify");
					notice.setTo(clientUserId);
					HCSender.getInstance().sendNotice(notice);
				}
			} else {
				Log.i(TAG, "rename...[Fail]");
			}
		} else {
			Log.i(TAG, "rename...[Skip]");
		}
	}

	/**
	 * Returns without sending or queuing anything when the service is not started, so the content
	 * is dropped rather than kept for later.
	 */
	public void notifyAsync(String $content) {
		if (mServiceStarted) {
			notify($content);
		} else {
			Log.i(TAG, "notifyASync fail pushservice not started!");
		}
	}

	/**
	 * Synchronized with start, stop and rename, so a fan-out never interleaves with a state
	 * change.
	 */
	private synchronized void notify(String $content) {
		Log.i(TAG, "notify...content=" + $content);
		if (!mServiceStarted) {
			Log.i(TAG, "notify...[Wait]");
			// Only the latest pending content is kept; a later call while not started replaces it.
			lastNotifyContent = $content;
		} else if (!TextUtils.isEmpty($content)) {

			// Empty content is neither sent nor cleared from the pending slot.
			for (String clientUserId : new ArrayList<String>(mClients)) {
				Log.i(TAG, "notify...clientUserId=" + clientUserId + "..." + "content=" + $content);
				BaseNotice notice = new BaseNotice($content);
				notice.setCustomType("json_notify");
				notice.setTo(clientUserId);
				HCSender.getInstance().sendNotice(notice);
			}

			lastNotifyContent = null;
		}
	}

    /**
     * The unique id comes from mDeviceId, so this must run after start has set the device fields.
     */
    public void IM_Init()
    {
		Log.i(TAG, "IM_Init...");
        HCConfig config = new HCConfig();
        config.setBusiness("landerel");
        config.setServiceName("landerel");
        config.setDebuggerEnable(true);
        config.setDirectory("LanderelDemo");
        config.setResource("phone");
        config.setUniqueId(mDeviceId);
        config.setClientVersion("9.9.9");
        config.setAuthType(Connector.SaslType.QTOKEN);
        config.setAllowBackup(true);
        // Initialization uses mContext, which start assigns just before calling this method.
        HCSDK.init(mContext, config);
		IMService.getImBinder().setImNewFeatureCallback(this);
    }

	/**
	 * POSTs the device fields with operate "0" and, on HTTP 200, stores data.uid and data.token as
	 * the credentials for IM_Connect. A missing field or bad JSON throws and is caught, so the
	 * method returns false.
	 */
	public boolean IM_SignIn() {
		Log.i(TAG, "IM_SignIn...");

		JsonObject obj_ext = new JsonObject();
		// The ext JSON sent with sign-in also carries mUuid, which IM_Rename leaves out.
		obj_ext.addProperty("TVGUOPCBA", mPcba);
		obj_ext.addProperty("TVGUOMARKETCHANNEL", mMarket);
		obj_ext.addProperty("TVGUOUUID", mUuid);

		String ext = obj_ext.toString();
		Log.i(TAG, "IM_SignIn...ext=" + ext);

		// Sign-in and rename share this endpoint and differ only in the operate value and the ext
		// content.
		String url = mApiHost + "/cloudcast/au/tv";
		boolean success = false;

		try {
			HttpPost post = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("operate", "0"));
			params.add(new BasicNameValuePair("deviceType", mDeviceType));
			params.add(new BasicNameValuePair("deviceId", mDeviceId));
			params.add(new BasicNameValuePair("uidType", mUidType));
			params.add(new BasicNameValuePair("deviceVersion", mDeviceVersion));
			params.add(new BasicNameValuePair("deviceName", mDeviceName));
			params.add(new BasicNameValuePair("bitmap", mBitmap));
			params.add(new BasicNameValuePair("ext", ext));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);

			Log.i(TAG, "IM_SignIn...HttpResponse=" + resp.toString());
			// Any status other than 200 returns false without changing mUserId or mAuthToken.
			if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
				InputStream is = resp.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[10240];
				int len;
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				String content = new String(baos.toByteArray(), "UTF-8");
				baos.close();

				JsonParser parser = new JsonParser();
				JsonObject obj = parser.parse(content).getAsJsonObject();

				// When the response code equals this value, the method returns IM_Rename's result,
				// so the credentials come from the rename response instead.
				if (TextUtils.equals(obj.get("code").getAsString(), "NDSG00002"))
				{
					return IM_Rename();
				}
				else
					{
					// Credentials are saved before the broadcast so the event carries the new uid
					// and token.
					JsonObject data = obj.getAsJsonObject("data");

					String atoken = data.get("token").getAsString();
					String userid = data.get("uid").getAsString();
					Log.i(TAG, "IM_SignIn...userid=" + userid);

					mUserId = userid;
					mAuthToken = atoken;

					// Sends the device name, uid, token and device id to other apps; it needs
					// mContext from start.
					BroadcastKeplerEvent("signed",mDeviceName,mUserId,mAuthToken,mDeviceId);

					return true;
				}

			} else {
				Log.e(TAG, "IM_SignIn...[Fail] response status code=" + resp.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.e(TAG, "IM_SignIn...[Exception]");
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Same request as IM_SignIn but with operate "1" and without the uuid in ext. On HTTP 200 it
	 * replaces the saved uid and token and broadcasts them again.
	 */
	public boolean IM_Rename() {
		Log.i(TAG, "IM_Rename...");

		// The ext here carries only the pcba and market values.
		JsonObject obj_ext = new JsonObject();
		obj_ext.addProperty("TVGUOPCBA", mPcba);
		obj_ext.addProperty("TVGUOMARKETCHANNEL", mMarket);

		String ext = obj_ext.toString();
		Log.i(TAG, "IM_Rename...ext=" + ext);

		String url = mApiHost + "/cloudcast/au/tv";
		boolean success = false;

		try {
			HttpPost post = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The current mDeviceName is sent, so rename must set the field before calling.
			params.add(new BasicNameValuePair("operate", "1"));
			params.add(new BasicNameValuePair("deviceType", mDeviceType));
			params.add(new BasicNameValuePair("deviceId", mDeviceId));
			params.add(new BasicNameValuePair("uidType", mUidType));
			params.add(new BasicNameValuePair("deviceVersion", mDeviceVersion));
			params.add(new BasicNameValuePair("deviceName", mDeviceName));
			params.add(new BasicNameValuePair("bitmap", mBitmap));
			params.add(new BasicNameValuePair("ext", ext));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			HttpResponse resp = client.execute(post);

			Log.i(TAG, "IM_Rename...HttpResponse=" + resp.toString());
			if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
				InputStream is = resp.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[10240];
				int len;
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				String content = new String(baos.toByteArray(), "UTF-8");
				baos.close();

				JsonParser parser = new JsonParser();
				JsonObject obj = parser.parse(content).getAsJsonObject();
				// Unlike sign-in, the response code is not checked; a body without data.token or
				// data.uid throws and yields false.
				JsonObject data = obj.getAsJsonObject("data");

				String atoken = data.get("token").getAsString();
				String userid = data.get("uid").getAsString();
				Log.i(TAG, "IM_Rename...userid=" + userid);

				mUserId = userid;
				mAuthToken = atoken;

				BroadcastKeplerEvent("signed",mDeviceName,mUserId,mAuthToken,mDeviceId);

				return true;
			} else {
				Log.e(TAG, "IM_Rename...[Fail]");
			}
		} catch (Exception e) {
			Log.e(TAG, "IM_Rename...[Exception]");
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Used to hand the login result from the SDK callback thread back to the thread that waits in
	 * IM_Connect.
	 */
	private final Object loginLock = new Object();
	/**
	 * Starts an asynchronous login, then waits on loginLock until a callback wakes it or 15 s
	 * pass, and returns mServiceStarted. A success callback that arrives after the wait still sets
	 * mServiceStarted, but this call has already returned false.
	 */
	public boolean IM_Connect(String userId, String authToken) {
		Log.i(TAG, "IM_Connect...userId=" + userId);

		boolean success = false;

		// Empty uid or token fails at once without contacting the IM service.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(authToken)) {

			ImDevice imDevice = new ImDevice().setDeviceName(mDeviceName);
			ImLoginInfo loginInfo = new ImLoginInfo(userId, authToken, ImLoginInfo.LoginType.manual);

			HCLogin.getInstance().login(loginInfo, imDevice, new HCLogin.Callback() {
				@Override
				public void onSuccess() {
					Log.i(TAG, "IM Connect...[Success]");
					// Set before notifyAll so the waiting thread reads true when it wakes.
					mServiceStarted = true;
					// Resends content that notify queued while the service was down.
					if(!TextUtils.isEmpty(lastNotifyContent))
					{
						getInstance().notify(lastNotifyContent);
					}
					synchronized (loginLock) {
						loginLock.notifyAll();
					}
				}

				@Override
				public void onFailure(HCLogin.ResultCode resultCode) {
					Log.i( TAG, "IM Connect...[Fail]...reason=" + resultCode);
					// Failure does not notify loginLock itself; the IM_Disconnect callbacks do,
					// which ends the wait before the timeout.
					mServiceStarted = false;
					IM_Disconnect();
				}
			});

			Log.d(TAG, "IM Connect...[Wait][Start]");
			synchronized (loginLock)
			{
				try {
					//最长等待15s，必须在15s内收到登录的回调
					loginLock.wait(15 * 1000);
				} catch (InterruptedException e)
				{
					Log.d(TAG, "IM Connect...[Wait][Failure], mServiceStarted=" + mServiceStarted);
					e.printStackTrace();
				}
			}
			Log.d(TAG, "IM Connect...[Wait][End], mServiceStarted=" + mServiceStarted);
			// An InterruptedException also ends the wait; the result is then whatever
			// mServiceStarted holds at that moment.
			success = mServiceStarted;

		} else {
			Log.e(TAG, "IM_Connect...[FAIL]");
		}
		return success;
	}

	/**
	 * Returns right away; both logout callbacks call notifyAll on loginLock, which also wakes any
	 * IM_Connect still waiting.
	 */
	public void IM_Disconnect() {
		Log.i(TAG, "IM_Disconnect...");

		HCLogin.getInstance().logout(new HCLogin.Callback() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "IM_Disconnect...[Success]");
				synchronized (loginLock) {
					loginLock.notifyAll();
				}
			}

			@Override
			public void onFailure(HCLogin.ResultCode resultCode) {
				Log.i(TAG, "IM_Disconnect...[Fail]...reason=" + resultCode);
				synchronized (loginLock) {
					loginLock.notifyAll();
				}
			}
		});
	}

	/**
	 * A notice goes out only when the recipient, type and body are all non-empty. A null reply
	 * from dispatchLongCommand therefore sends nothing.
	 */
	public void IM_SendNotice(String userId, String type, String body) {
		Log.i(TAG, "IM_SendNotice..."
				+ "userId=" + userId + "...type=" + type + "...body=" + body);

		// An empty body here sends nothing at all.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(body)) {
			BaseNotice notice = new BaseNotice(body);
			notice.setCustomType(type);
			notice.setTo(userId);
			HCSender.getInstance().sendNotice(notice);
		}
	}

	/**
	 * GETs the controllers bound to this device type and id and adds each entry's imUid to
	 * mClients. It never removes ids, so old entries stay until stop or a remove command.
	 */
	public boolean IM_GetControllers() {
		Log.i(TAG, "IM_GetControllers..."
				+ "deviceType=" + mDeviceType
				+ "...deviceId=" + mDeviceId);

		boolean success = false;

		try {

			// The query values are appended without URL encoding.
			URL url = new URL(mApiHost + "/cloudcast/queryMobileDevice?deviceType=" + mDeviceType + "&deviceId=" + mDeviceId);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(false);
			httpURLConnection.connect();

			int responseCode = httpURLConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpURLConnection.getInputStream();
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 10];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					result.write(buffer, 0, length);
				}
				inputStream.close();
				String content = result.toString("UTF-8");
				result.close();
				Log.i(TAG,"IM_GetControllers...content=" + content);

				JsonParser parser = new JsonParser();
				JsonObject obj = parser.parse(content).getAsJsonObject();
				// A response without a data array throws, and the method returns false; ids added
				// before the throw stay in the set.
				JsonArray data = obj.getAsJsonArray("data");

				Iterator<JsonElement> iter = data.iterator();
				while (iter.hasNext()) {
					JsonObject item = iter.next().getAsJsonObject();
					long imUid = item.get("imUid").getAsLong();
					Log.i(TAG,"IM_GetControllers...Add ClietUserId=" + imUid);
					// imUid is read as a number and stored in decimal string form, matching the
					// from ids added in onNoticeReceive.
					mClients.add(String.valueOf(imUid));
				}

				return true;
			}
			else
			{
				Log.e(TAG,"IM_GetControllers...[Fail]...responseCode=" + responseCode);
			}
		} catch (Exception e) {
			Log.e(TAG,"IM_GetControllers...[Exception]");
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Removing an id that is not present has no effect.
	 */
	public void IM_RemoveSubscriber(String userId) {
		mClients.remove(userId);
	}

	/**
	 * Only bodies starting with "{" reach the long listener, which writes its reply into
	 * outResult. An empty reply, a missing listener or a non-JSON body returns null.
	 */
	private String dispatchLongCommand(String content) {
		Log.i(TAG, "dispatchLongCommand..." + content);
		// The body must not be null, because startsWith is called on it.
		if (content.startsWith("{") && mLongMessageListener != null) {
			StringBuffer outResult = new StringBuffer();
			Log.i(TAG, "Invoke long message callback...");
			mLongMessageListener.onReceiveSendMessage(KEPLER_INSTANCE_ID, content, outResult);
			String result = outResult.toString();

			if(!TextUtils.isEmpty(result))
			{
				// The request, the listener's result and mDeviceId go to
				// RacingStrategy.addImResponseCmdId, and its return becomes the reply body.
				return RacingStrategy.addImResponseCmdId(content, result, mDeviceId);
			}
		}
		Log.i(TAG, "dispatchLongCommand...[Fail]");
		return null;
	}

	/**
	 * Expects JSON with userid, timestamp and cmd. Byte.decode accepts decimal, 0x-hex or
	 * leading-zero octal, for example "0x1A" gives 26. A value outside -128..127, a missing field
	 * or a missing listener returns false.
	 */
	private boolean dispatchShortCommand(String content) {
		Log.i(TAG, "dispatchShortCommand..." + content);
		try {
			JsonParser request_parser = new JsonParser();
			JsonObject request_obj = request_parser.parse(content).getAsJsonObject();
			String userid = request_obj.get("userid").getAsString();
			String timestamp = request_obj.get("timestamp").getAsString();
			String cmd = request_obj.get("cmd").getAsString();
			Log.i(TAG, "dispatchShortCommand..."
					+ "userid=" + userid + "...timestamp=" + timestamp + "...cmd=" + cmd);

			if (!TextUtils.isEmpty(cmd) && mShortMessageListener != null) {
				// userid and timestamp are read and logged only; just cmd reaches the listener.
				mShortMessageListener.onQuicklySendMessageRecieved(Byte.decode(cmd));
				Log.i(TAG, "dispatchShortCommand...[Success]");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "dispatchShortCommand...[Fail]");
		return false;
	}

	/**
	 * Recognizes only cmd "remove", which drops that userid from mClients so it gets no further
	 * notices.
	 */
	private boolean dispatchControlCommand(String content) {
		Log.i(TAG, "dispatchControlCommand..." + content);
		try {
			JsonParser request_parser = new JsonParser();
			JsonObject request_obj = request_parser.parse(content).getAsJsonObject();
			String userid = request_obj.get("userid").getAsString();
			String timestamp = request_obj.get("timestamp").getAsString();
			String cmd = request_obj.get("cmd").getAsString();
			Log.i(TAG, "dispatchControlCommand..."
					+ "userid=" + userid + "...timestamp=" + timestamp + "...cmd=" + cmd);

			// Any other cmd, or a parse failure, returns false.
			if (!TextUtils.isEmpty(cmd) && "remove".equals(cmd)) {
				// 退出
				mClients.remove(userid);
				Log.i(TAG, "dispatchControlCommand...remove...[Success]");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "dispatchControlCommand...[Fail]");
		return false;
	}

	/**
	 * Routes by custom type and then records the sender as a client. A successful json_control
	 * returns first, so a controller that asked to be removed is not re-added; every other notice,
	 * including unknown types and failed control commands, adds the sender.
	 */
	@Override
	public boolean onNoticeReceive(BaseNotice baseNotice) {

		Log.i(TAG, "onNoticeReceive..."
				+ "from=" + baseNotice.getFrom()
				+ "...type=" + baseNotice.getCustomType()
				+ "...body=" + baseNotice.getBody());

		// The reply reuses the incoming type, so a long request is answered with a long-type
		// notice to the sender.
		if (TextUtils.equals(baseNotice.getCustomType(), "json_long")) {
			// long msg result is sent back to the sender as a notice of the same type
			IM_SendNotice(baseNotice.getFrom(), baseNotice.getCustomType(), dispatchLongCommand(baseNotice.getBody()));
		} else if (TextUtils.equals(baseNotice.getCustomType(), "json_short")) {
			dispatchShortCommand(baseNotice.getBody());
		} else if (TextUtils.equals(baseNotice.getCustomType(), "json_control")) {
			if (dispatchControlCommand(baseNotice.getBody())) {
				return true;
			}
		}
		else
		{
			Log.e(TAG,"onNoticeReceive...[Unknown Type]");
		}

		// A sender added here remains in mClients until a remove command or stop.
		mClients.add(baseNotice.getFrom());
		return true;
	}

	/**
	 * Commands are logged and acknowledged only; nothing is dispatched from them.
	 */
	@Override
	public boolean onCommandReceive(BaseCommand baseCommand) {
		Log.i(TAG, "onCommandReceive..." + baseCommand.getBody());
		return true;
	}

	@Override
	public void onMessageAckReceive(String content) {
		Log.i(TAG, "onMessageAckReceive..." + content);
	}

	@Override
	public void onErrorReceive(BaseError baseError) {
		Log.e(TAG, "onErrorReceive..." + baseError);
    }


	/**
	 * Called after every sign-in or rename that stores new credentials. It uses mContext, so it
	 * fails if start has not set it.
	 */
	public void BroadcastKeplerEvent(String state, String devicename, String userid, String atoken, String deviceid) {

		Log.i(TAG, "BroadcastKeplerEvent: " + "state=" + state + " devicename=" + devicename
				+ " userid=" + userid + " deviceid=" + deviceid);

		// The intent action and extra names form the contract with receivers, so renaming any of
		// them breaks those apps.
		Intent intent = new Intent("com.telledex.pushservice.kepler");
		intent.putExtra("state", state);
		intent.putExtra("devicename", devicename);
		intent.putExtra("userid", userid);
		intent.putExtra("atoken", atoken);
		intent.putExtra("deviceid", deviceid);
		// It carries the auth token, so only apps signed with the same key may receive it.
		mContext.sendBroadcast(intent, "com.telledex.miscservice.permission.BROADCAST");
	}
}
