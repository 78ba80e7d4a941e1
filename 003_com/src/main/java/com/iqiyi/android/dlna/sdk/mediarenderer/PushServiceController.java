/*
 * Registers this device with a push HTTP API, connects it to an IM service, and relays JSON
 * notices between local listeners and a set of controller client user ids. start stores the device
 * fields and runs the chain: IM_Init configures the SDK and registers this object as the notice
 * callback, IM_SignIn gets a user id and token, IM_GetControllers fills mClients, and IM_Connect
 * starts an asynchronous login. The login success callback sets mServiceStarted, which gates
 * rename and notify, and replays any notify content held while offline. Incoming notices are
 * routed by custom type to the listeners, and their senders join mClients; stop logs out and
 * clears the client set and pending content.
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
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A single shared instance, reached through getInstance, acts as the IM feature callback; the IM
 * SDK delivers notices to it once IM_Init has registered it.
 */
public class PushServiceController implements IMBinder.ImNewFeatureCallback {
	
	private static final String TAG = "PushServiceController";

	/**
	 * Set by start; IM_Init and BroadcastKeplerEvent both use it, so start must have run before
	 * either is called.
	 */
	private Context		mContext			= null;
	/**
	 * Created lazily by getInstance and never replaced, so listeners and the uuid set through any
	 * reference reach the same object the IM callbacks use.
	 */
	private static PushServiceController mPushServiceController = null;
	/**
	 * Becomes true only in the login success callback; login failure and stop set it back to
	 * false. While false, rename is skipped and notify holds its content.
	 */
	private boolean		mServiceStarted		= false;
	
	/**
	 * Passed as the instance id on every long message callback.
	 */
	private static final int    KEPLER_INSTANCE_ID   = 2;
	private static final String mApiHost             = "http://push-api.example";
	
	/**
	 * mUserId and mAuthToken are filled from the sign-in or rename response and handed to
	 * IM_Connect; they stay null if neither request succeeded.
	 */
	private String      mUserId				= null;
	private String      mDeviceType 		 = null;
	private String      mDeviceId   		 = null;
	private String      mUidType     		 = null;
	private String      mDeviceVersion   	 = null;
	private String      mDeviceName  		 = null;
	private String      mBitmap      		 = null;
	private String      mPcba        		 = null;
	private String      mMarket      		 = null;
	/**
	 * Sent only in the sign-in ext JSON, not in the rename ext, so setUuid must be called before
	 * start for it to reach the server.
	 */
	private String      mUuid                = null;
	private String      mAuthToken   		 = null;
	/**
	 * IM user ids of controller clients that receive notices. A concurrent sorted set, so
	 * duplicates collapse and callbacks may add while notify or rename iterate. It is filled by
	 * IM_GetControllers and by every notice sender, shrunk by a control "remove" or
	 * IM_RemoveSubscriber, and emptied by stop.
	 */
	private ConcurrentSkipListSet<String>   mClients = new ConcurrentSkipListSet<String>();
	
	private QuicklySendMessageListener      mShortMessageListener = null;
	private QiyiDLNAListener                mLongMessageListener = null;

	/**
	 * Latest content passed to notify while offline; a newer call overwrites it, so only one value
	 * is kept. The login success callback replays it, and a send or stop clears it.
	 */
	private String          lastNotifyContent;
	
	public void setUuid(String uuid) {
		Log.i(TAG, "setUuid..." + uuid);
		this.mUuid = uuid;
	}

	public void setShortMessageListener(QuicklySendMessageListener sListener) {
		Log.i(TAG, "setShortMessageListener...listener=" + sListener);
		this.mShortMessageListener = sListener;
	}
	
	public void setLongMessageListener(QiyiDLNAListener lListener) {
		Log.i(TAG, "setLongMessageListener...listener=" + lListener);
		this.mLongMessageListener = lListener;
	}
	
	/**
	 * Returns the same object on every call once created.
	 */
	public static PushServiceController getInstance() {
		if (mPushServiceController == null)
		    mPushServiceController = new PushServiceController();
		return mPushServiceController;
	}
	
	/**
	 * Returns false only when sign-in fails. True means the login request was handed to the IM
	 * SDK, not that login succeeded, because mServiceStarted changes later in a callback. The
	 * result of IM_GetControllers is ignored, so a failed controller query still lets start
	 * proceed.
	 */
	public synchronized boolean start(Context context, String deviceType, String deviceId,
	                                  String uidType, String deviceVersion, String deviceName, 
	                                  String bitmap, String pcba, String market) {
		
	    Log.i(TAG, "start..." +
	               "deviceType=" + deviceType + "..." +
	               "deviceId="   + deviceId   + "..." +
	               "uidType="    + uidType    + "..." +
	               "deviceVersion=" + deviceVersion + "..." +
	               "deviceName="    + deviceName    + "..." +
	               "bitmap="        + bitmap        + "..." +
	               "pcba="          + pcba          + "..." +
	               "market="        + market);
	    
		// Fields are stored first because IM_Init reads mContext and mDeviceId, and both HTTP
		// requests post the rest.
		mContext        = context;
		mDeviceType     = deviceType;
		mDeviceId       = deviceId;
		mUidType        = uidType;
		mDeviceVersion  = deviceVersion;
		mDeviceName     = deviceName;
		mBitmap         = bitmap;
		mPcba           = pcba;
		mMarket         = market;
		
		boolean b = true;
		IM_Init();
		if (IM_SignIn() == false)
		    b = false;
		else {
		    // Waits 200 ms before the controller query; an interrupt only prints its trace and the
		    // sequence continues.
		    try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
		    IM_GetControllers();
		    // Uses the credentials that IM_SignIn, or its rename fallback, just stored.
		    b = IM_Connect(mUserId, mAuthToken);
		}
		
		return b;
	}
	
	/**
	 * Returns the live set itself, so callers see later changes and can change it too.
	 */
	public ConcurrentSkipListSet getClients() {
	    return mClients;
	}
	
	/**
	 * Logout is asynchronous and its outcome is only logged. Clearing lastNotifyContent means
	 * content sent to notify before stop is dropped, not replayed at the next login. Returns true
	 * in every case.
	 */
	public synchronized boolean stop() {
	    IM_Disconnect();
	    mClients.clear();
	    mServiceStarted = false;
	    
        lastNotifyContent = null;	    
	    
	    return true;
	}
	
	public synchronized void rename(String name) {
	    Log.i(TAG, "rename..." + name);
	    
	    // Skips when not logged in or the name is unchanged; TextUtils.equals treats two nulls as
	    // equal.
	    if (!mServiceStarted || TextUtils.equals(mDeviceName, name)) {
	        Log.i(TAG, "rename...[Skip]");
	        return;
	    }
	    
	    // The name is stored before the server call so IM_Rename posts it; if that call fails, the
	    // new name still stays in mDeviceName.
	    mDeviceName = name;
	    	    
	    if (IM_Rename()) {
            Log.i(TAG, "rename...[Success]");
            
            JsonObject obj = new JsonObject();
            // For device id "D1" and name "Den" the body is {"CMD_ID":"RENAME#D1#Den"}.
            obj.addProperty("CMD_ID", "RENAME" + "#" + mDeviceId + "#" + name);
            String content = obj.toString();
            
            // Loops over a cloned snapshot so clients added or removed by IM callbacks during the
            // loop do not change who receives this notice.
            Iterator<String> iter = mClients.clone().iterator();
            while (iter.hasNext()) {
                String clientUserId = iter.next();
                
                Log.i(TAG, "rename..." + clientUserId + "..." + content);
                BaseNotice notice = new BaseNotice(content);
                notice.setCustomType("json_notify");
                notice.setTo(clientUserId);
                HCSender.getInstance().sendNotice(notice);
            }
	    }
	    else {
            Log.i(TAG, "rename...[Fail]");
	    }
	}
	
	public synchronized void notify(String content) {
	    Log.i(TAG, "notify...content=" + content);

	    // While offline nothing is sent; the content waits for the login success callback, which
	    // calls notify again.
	    if (!mServiceStarted) {
            Log.i(TAG, "notify...[Wait]");
	        lastNotifyContent = content;
	        return;
	    }
	    
        // Empty or null content sends nothing and leaves any pending content in place. With no
        // clients nothing goes out, but pending content is still cleared.
        if (!TextUtils.isEmpty(content)) {
            Iterator<String> iter = mClients.clone().iterator();
            while (iter.hasNext()) {
                String clientUserId = iter.next();
                
                Log.i(TAG, "notify..." + "clientUserId=" + clientUserId + "..." +
                           "content=" + content);
                BaseNotice notice = new BaseNotice(content);
                notice.setCustomType("json_notify");
                notice.setTo(clientUserId);
                HCSender.getInstance().sendNotice(notice);
            }
            lastNotifyContent = null;
        }
	}
		
	/**
	 * Builds the SDK config with mDeviceId as unique id and initialises the SDK with mContext, so
	 * it relies on start having set both.
	 */
	public void IM_Init() {
		Log.i(TAG, "IM_Init...");

		HCConfig  config = new HCConfig();
		config.setBusiness("landerel");
		config.setServiceName("landerel");
		config.setDebuggerEnable(true);
		config.setDirectory("LanderelDemo");
		config.setResource("phone");
		config.setUniqueId(mDeviceId);
		config.setClientVersion("9.9.9");
		config.setAuthType(Connector.SaslType.QTOKEN);
		config.setAllowBackup(true);
		
		HCSDK.init(mContext, config);
	    
		// Without this registration the notice callbacks below are never invoked.
		IMService.getImBinder().setImNewFeatureCallback(this);
		
		return;
	}
	
	/**
	 * Posts the device fields with operate=0 and reads a JSON reply. Code "NDSG00002" hands over
	 * to IM_Rename and returns its result; any other code must carry data.token and data.uid,
	 * which are stored and broadcast. A non-200 status, or any exception such as a missing field
	 * or an unparsable body, returns false.
	 */
	public boolean IM_SignIn() {
		Log.i(TAG, "IM_SignIn...");

		// Extra attributes travel as one JSON string in the "ext" form field.
		JsonObject obj_ext = new JsonObject();
		obj_ext.addProperty("TVGUOPCBA", mPcba);
		obj_ext.addProperty("TVGUOMARKETCHANNEL", mMarket);
		obj_ext.addProperty("TVGUOUUID", mUuid);
		String ext = obj_ext.toString();
		Log.i(TAG, "IM_SignIn...ext=" + ext);
		
		boolean b = true;
		try {
    		String url = mApiHost + "/cloudcast/au/tv";
    	    HttpPost post = new HttpPost(url);
    	    
    	    HttpParams httpParams = new BasicHttpParams();
    	    // Both the connect and the socket read time out after 10 seconds.
    	    HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
    	    HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
    	    
    	    List<NameValuePair> params = new ArrayList<NameValuePair>();
    	    params.add(new BasicNameValuePair("operate" , "0"));
    	    params.add(new BasicNameValuePair("deviceType" , mDeviceType));
    	    params.add(new BasicNameValuePair("deviceId" , mDeviceId));
    	    params.add(new BasicNameValuePair("uidType" , mUidType));
    	    params.add(new BasicNameValuePair("deviceVersion" , mDeviceVersion));
    	    params.add(new BasicNameValuePair("deviceName" , mDeviceName));
    	    params.add(new BasicNameValuePair("bitmap" , mBitmap));
    	    params.add(new BasicNameValuePair("ext" , ext));
    	    
    	    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
    	    post.setEntity(entity);
    	    
    	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
    	    HttpResponse response = (HttpResponse) httpClient.execute(post);
    	    
    	    Log.i(TAG, "IM_SignIn...HttpResponse=" + response.toString());
    	    
    	    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    	        InputStream is = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is collected as bytes before decoding, so a multi-byte UTF-8
                // character split across two 10 KB reads still decodes correctly.
                byte[] buf = new byte[10240];
                int len;
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                is.close();
                String content = new String(out.toByteArray(), "UTF-8");
                out.close();

                Log.i(TAG, "IM_SignIn...content=" + content);
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(content).getAsJsonObject();
                // The rename call also stores the returned credentials and broadcasts them, so
                // both branches leave mUserId and mAuthToken set on success.
                if (TextUtils.equals(obj.get("code").getAsString(), "NDSG00002")) {
                    // device already registered: update it instead
                    b = IM_Rename();
                }
                else {
                    JsonObject data = obj.getAsJsonObject("data");
                    String atoken = data.get("token").getAsString();
                    String userid = data.get("uid").getAsString();
                    
                    Log.i(TAG, "IM_SignIn..." + 
                               "userid="  + userid);
                    this.mUserId    = userid;
                    this.mAuthToken = atoken;
                    
                    // The broadcast carries the token as well, so listeners receive full
                    // credentials.
                    BroadcastKeplerEvent("signed", mDeviceName, mUserId, mAuthToken, mDeviceId);
                }
    	    }
    	    else {
    	        Log.e(TAG, "IM_SignIn...[Fail] response status code="  + response.getStatusLine().getStatusCode());
    	        b = false;
    	    }
        }
        catch (Exception e) {
            Log.e(TAG, "IM_SignIn...[Exception]");
            e.printStackTrace();
            b = false;
        }    
	    
	    return b;
	}
	
	/**
	 * Same request as sign-in but with operate=1 and without the uuid in ext. It reads data.token
	 * and data.uid without checking a code, so a reply lacking them throws, is caught, and returns
	 * false.
	 */
	public boolean IM_Rename() {
        Log.i(TAG, "IM_Rename...");
        
        JsonObject obj_ext = new JsonObject();
        obj_ext.addProperty("TVGUOPCBA", mPcba);
        obj_ext.addProperty("TVGUOMARKETCHANNEL", mMarket);
        String ext = obj_ext.toString();
        Log.i(TAG, "IM_Rename...ext=" + ext);
        
        boolean b = true;
        try {
            String url = mApiHost + "/cloudcast/au/tv";
            HttpPost post = new HttpPost(url);

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
           
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("operate" , "1"));
            params.add(new BasicNameValuePair("deviceType" , mDeviceType));
            params.add(new BasicNameValuePair("deviceId" , mDeviceId));
            params.add(new BasicNameValuePair("uidType" , mUidType));
            params.add(new BasicNameValuePair("deviceVersion" , mDeviceVersion));
            params.add(new BasicNameValuePair("deviceName" , mDeviceName));
            params.add(new BasicNameValuePair("bitmap" , mBitmap));
            params.add(new BasicNameValuePair("ext" , ext));
            
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(entity);
            
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpResponse response = (HttpResponse) httpClient.execute(post);
            
            Log.i(TAG, "IM_Rename...HttpResponse=" + response.toString());
            
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // get content
                InputStream is = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[10240];
                int len;
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                is.close();
                String content = new String(out.toByteArray(), "UTF-8");
                out.close();

                Log.i(TAG, "IM_Rename...content=" + content);
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(content).getAsJsonObject();
                JsonObject data = obj.getAsJsonObject("data");
                String atoken = data.get("token").getAsString();
                String userid = data.get("uid").getAsString();
                
                Log.i(TAG, "IM_Rename..." + 
                           "userid=" + userid);
                
                // Overwrites the stored credentials; when called from rename, the running IM
                // session is not logged in again with them.
                this.mUserId    = userid;
                this.mAuthToken = atoken;
                
                BroadcastKeplerEvent("signed", mDeviceName, mUserId, mAuthToken, mDeviceId);                    
            }
            else {
                Log.e(TAG, "IM_Rename...[Fail]");
                b = false;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "IM_Rename...[Exception]");
            e.printStackTrace();
            b = false;
        }
        
        return b;
	}
	
	/**
	 * Returns false only for an empty user id or token; otherwise it returns true at once, and the
	 * real result arrives in the callback below.
	 */
	public boolean IM_Connect(String userId, String authToken) {
		Log.i(TAG, "IM_Connect..." + 
				   "userId="    + userId);
		
		boolean b = true;
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(authToken)) {
			Log.e(TAG, "IM_Connect...[FAIL]");
			b = false;
		}
		else {
    		// The device name sent at login is the current mDeviceName.
    		ImDevice imDevice = new ImDevice().setDeviceName(mDeviceName);
            ImLoginInfo myLoginInfo = new ImLoginInfo(userId, authToken, ImLoginInfo.LoginType.manual);
            HCLogin.getInstance().login(myLoginInfo,  imDevice, new HCLogin.Callback(){
                @Override
				public void onSuccess() {
					Log.i(TAG, "IM Connect...[Success]");
					
					// Runs asynchronously once the IM SDK reports success; from now on rename and
					// notify act.
					mServiceStarted = true;
					
					// Goes through getInstance so the synchronized notify runs; now that the flag
					// is set, it sends the held content and clears it.
					if (!TextUtils.isEmpty(lastNotifyContent)) {
					    PushServiceController.getInstance().notify(lastNotifyContent);
					}					
				}
	
				@Override
				public void onFailure(HCLogin.ResultCode resultCode) {
					Log.i(TAG, "IM Connect...[Fail]..." + "reason=" + resultCode);
					
					// A failed login leaves the controller offline, so later notify calls keep
					// only their latest content.
					mServiceStarted = false;
				}
            });
            b = true;
		}
		
		return b;
	}
	
	/**
	 * Fire-and-forget: the outcome is only logged, and stop goes on at once.
	 */
	public void IM_Disconnect() {
		Log.i(TAG, "IM_Disconnect...");
		HCLogin.getInstance().logout(new HCLogin.Callback(){

			@Override
			public void onSuccess() {
				Log.i(TAG, "IM_Disconnect...[Success]");
			}

			@Override
			public void onFailure(HCLogin.ResultCode resultCode) {
				Log.i(TAG, "IM_Disconnect...[Fail]..." + "reason=" + resultCode);
			}});
		
		return;
	}	

	/**
	 * If any argument is empty nothing is sent. onNoticeReceive passes the long-command result
	 * here, so a null result means no reply.
	 */
	public void IM_SendNotice(String userId, String type, String body) {
		Log.i(TAG, "IM_SendNotice..." + 
				   "userId=" + userId + "..." +
				   "type="   + type   + "..." +
				   "body="   + body);
		
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(type) || TextUtils.isEmpty(body))
		    return;
		
		BaseNotice notice = new BaseNotice(body);
	    notice.setCustomType(type);
	    notice.setTo(userId);
	    HCSender.getInstance().sendNotice(notice);
		
		return;
	}
	
	/**
	 * GETs the controller list for this device type and id and adds each entry's imUid to
	 * mClients. Nothing is cleared first, so ids from earlier runs stay until stop. A non-200
	 * status or any exception returns false, and entries added before an exception remain.
	 */
	public boolean IM_GetControllers() {
		Log.i(TAG, "IM_GetControllers..." + 
				   "deviceType=" + mDeviceType + "..." +
				   "deviceId="   + mDeviceId);
		
		boolean b = true;
		try {
			URL url = new URL("http://push-api.example/cloudcast/queryMobileDevice?deviceType=" + 
			                  mDeviceType + "&deviceId=" + mDeviceId);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(false);
			httpURLConnection.connect();
			
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "IM_GetControllers...[Fail]..." + "responseCode=" + responseCode);
				b = false;
			}
			else {
	            // get content
	            InputStream is = httpURLConnection.getInputStream();
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] buf = new byte[10240];
	            int len;
	            while ((len = is.read(buf)) != -1) {
	                out.write(buf, 0, len);
	            }
	            is.close();
	            // Decodes the collected bytes in one step, as in the POST readers above.
	            String content = out.toString("UTF-8");
	            out.close();
	            
	            Log.i(TAG, "IM_GetControllers..." + "content=" + content);
	            JsonParser parser = new JsonParser();
			    JsonObject obj = parser.parse(content).getAsJsonObject(); 
			    JsonArray data = obj.getAsJsonArray("data");
	            Iterator<JsonElement> iter = data.iterator();
	            while (iter.hasNext()) {
	                obj = iter.next().getAsJsonObject();
	                // imUid is read as a number and stored as its decimal string, e.g. 1234
	                // becomes "1234".
	                long imUid = obj.get("imUid").getAsLong();
                    Log.i(TAG, "IM_GetControllers..." + "Add ClietUserId=" + imUid);    	                
	                
	                mClients.add(String.valueOf(imUid));
	            }
	            
	            b = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "IM_GetControllers...[Exception]");
			e.printStackTrace();
			b = false;
		}
				
		return b;
	}
	
	/**
	 * Removing an id that is not in the set does nothing.
	 */
	public void IM_RemoveSubscriber(String userId) {
		mClients.remove(userId);
		
		return;
	}
	
	/**
	 * Only a body starting with "{" and a registered long listener are handled. The listener
	 * writes its answer into outResult; a non-empty answer is passed to
	 * RacingStrategy.addImResponseCmdId with the request and device id, and the returned string is
	 * the reply. Otherwise null is returned.
	 */
	private String dispatchLongCommand(String content) {
        Log.i(TAG, "dispatchLongCommand..." + content);

        if (content.startsWith("{") && mLongMessageListener != null) {
            StringBuffer outResult = new StringBuffer();
            Log.i(TAG, "Invoke long message callback...");
            
            mLongMessageListener.onReceiveSendMessage(KEPLER_INSTANCE_ID, content, outResult);
            
            String result = outResult.toString();
            if (!TextUtils.isEmpty(result)) {
                result = RacingStrategy.addImResponseCmdId(content, result, mDeviceId);
                return result;
            }
        }
        
        Log.i(TAG, "dispatchLongCommand...[Fail]");
	    return null;
	}
	
	/**
	 * Expects JSON with userid, timestamp and cmd; all three must be present or the exception path
	 * returns false. cmd goes through Byte.decode, so "12" gives 12, "0x1A" gives 26, "010" gives
	 * 8, and "200" is out of byte range and fails.
	 */
	private boolean dispatchShortCommand(String content) {
	    Log.i(TAG, "dispatchShortCommand..." + content);
	    
	    try {
	        JsonParser request_parser = new JsonParser();
	        JsonObject request_obj = request_parser.parse(content).getAsJsonObject();
	        String userid = request_obj.get("userid").getAsString();
	        String timestamp = request_obj.get("timestamp").getAsString();
	        String cmd = request_obj.get("cmd").getAsString();
        
	        Log.i(TAG, "dispatchShortCommand..." +
	                   "userid=" + userid + "..." +
	                   "timestamp=" + timestamp + "..." +
	                   "cmd=" + cmd);
	        
	        if (!TextUtils.isEmpty(cmd) && mShortMessageListener != null) {
	            mShortMessageListener.onQuicklySendMessageRecieved(Byte.decode(cmd));
	            
	            Log.i(TAG, "dispatchShortCommand...[Success]");
	            return true;
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
        
        Log.i(TAG, "dispatchShortCommand...[Fail]");
	    return false;
	}
	
	/**
	 * Only cmd "remove" is handled; it removes the user id named in the body, not the notice's
	 * sender. Any other cmd, or a missing field, returns false.
	 */
	private boolean dispatchControlCommand(String content) {
	    Log.i(TAG, "dispatchControlCommand..." + content);
	    
	    try {
	        JsonParser request_parser = new JsonParser();
	        JsonObject request_obj = request_parser.parse(content).getAsJsonObject();
	        String userid = request_obj.get("userid").getAsString();
	        String timestamp = request_obj.get("timestamp").getAsString();
	        String cmd = request_obj.get("cmd").getAsString();
        
	        Log.i(TAG, "dispatchControlCommand..." +
	                   "userid=" + userid + "..." +
	                   "timestamp=" + timestamp + "..." +
	                   "cmd=" + cmd);
	        
	        if (!TextUtils.isEmpty(cmd)) {
	            if ("remove".equals(cmd)) {
	                mClients.remove(userid);
	                Log.i(TAG, "dispatchControlCommand...remove...[Success]");
	                return true;
	            }
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
        
        Log.i(TAG, "dispatchControlCommand...[Fail]");
	    return false;
	}
	
	@Override
	public boolean onNoticeReceive(BaseNotice baseNotice) {
		Log.i(TAG, "onNoticeReceive..." + 
	               "from=" + baseNotice.getFrom() + "..." +
	               "type=" + baseNotice.getCustomType() + "..." +
				   "body=" + baseNotice.getBody());
		
		if (TextUtils.equals(baseNotice.getCustomType(), "json_long")) {
            IM_SendNotice(baseNotice.getFrom(), baseNotice.getCustomType(), dispatchLongCommand(baseNotice.getBody()));		    
		}
		else if (TextUtils.equals(baseNotice.getCustomType(), "json_short")) {
		    dispatchShortCommand(baseNotice.getBody());
		}
		else if (TextUtils.equals(baseNotice.getCustomType(), "json_control")) {
		    // A successful control command returns before the sender is added, so a client that
		    // asks to be removed is not added straight back.
		    if (dispatchControlCommand(baseNotice.getBody()))
		        return true;
		}
		else {
		    Log.e(TAG, "onNoticeReceive...[Unknown Type]");
		}
		
		// Any sender not stopped above joins the client set, even for an unknown type or a failed
		// dispatch, so later notify and rename calls reach it.
		mClients.add(baseNotice.getFrom());
		
		return true;
	}

	/**
	 * Commands are only logged, and true is still returned.
	 */
	@Override
	public boolean onCommandReceive(BaseCommand baseCommand) {
		Log.i(TAG, "onCommandReceive..." + baseCommand.getBody());

		return true;
	}
	
	@Override
	public void onMessageAckReceive(String message) {
		Log.i(TAG, "onMessageAckReceive..." + message);
		
		return;
	}

	@Override
	public void onErrorReceive(BaseError baseError) {
		Log.e(TAG, "onErrorReceive..." + baseError);

		return;
	}
	
	/**
	 * Sends the state, device name, user id, token and device id as intent extras. mContext must
	 * be set, so this can only work after start.
	 */
	public void BroadcastKeplerEvent(String state, String devicename, String userid, String atoken, String deviceid) {
	    Log.i(TAG, "BroadcastKeplerEvent: state=" + state +
	               " devicename=" + devicename + 
	               " userid=" + userid + 
	               " deviceid=" + deviceid);
	    
		Intent intent = new Intent("com.telledex.pushservice.kepler");
		intent.putExtra("state" , state);
		intent.putExtra("devicename" , devicename);
		intent.putExtra("userid" , userid);
		intent.putExtra("atoken" , atoken);
		intent.putExtra("deviceid" , deviceid);
		// It carries the auth token, so only apps signed with the same key may receive it.
		mContext.sendBroadcast(intent, "com.telledex.miscservice.permission.BROADCAST");
	}
}
