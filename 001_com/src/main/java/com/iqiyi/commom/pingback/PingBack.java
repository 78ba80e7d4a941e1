/*
 * Builds a push-receipt report as query parameters on a fixed statistics URL and sends it with an
 * HTTP GET. Device, user and app fields come from GlobalManager and QiyiPrefUtils. Message fields
 * come from a PushMessageEntity, which the string overload first builds with
 * PushTypeUtils.parseMessage. The public entry points shown have empty bodies, so sendPingBack
 * returns without building or sending anything.
 */
package com.iqiyi.commom.pingback;

import android.os.Build;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.data.PushMessageEntity;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.manager.StandardTimeManager;
import com.iqiyi.commom.net.HttpUtils;
import com.iqiyi.commom.sharepreference.QiyiPrefUtils;
import com.iqiyi.commom.utils.DataUtil;
import com.iqiyi.commom.utils.NetUtils;
import com.iqiyi.commom.utils.PushTypeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 处理上报信息
 */
public class PingBack {

	/**
	 * 上报消息统计
	 */
	private static void sendMessagePingBack(final String message,
			final DataConst.PushType regType,
			final int errorCode,
			final long tigaseNetTime,
			final DataConst.MessageType gloablFlag) {
		// Turns the raw message text into an entity, choosing how to parse it from the push type
		// and message type, then hands it to the entity overload; a parse failure is printed and
		// swallowed, so nothing is sent.
		try {
			PushMessageEntity pushMessageEntity =  PushTypeUtils.parseMessage(message, regType, gloablFlag);
			sendMessagePingBack(pushMessageEntity, regType, errorCode, tigaseNetTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Reporting is currently disabled; this does nothing.
	public static void sendMessagePingBackAsync(final String message,
			final DataConst.PushType regType,
			final int errorCode,
			final long tigaseNetTime,
			final DataConst.MessageType gloablFlag) {
	}

	// Reporting is currently disabled; this does nothing.
	public static void sendMessagePingBackAsync(final PushMessageEntity pushMessageEntity,
			final DataConst.PushType regType,
			final int errorCode,
			final long tigaseNetTime) {
	}

	/**
	 * Reports a successful receipt: errorCode 0 matches ErrorCode.SUCCESS, and tigaseNetTime 0
	 * means no "std" parameter would be added.
	 */
	public static void sendPingBack(PushMessageEntity pushMessageEntity, DataConst.PushType type) {
		sendMessagePingBackAsync(pushMessageEntity, type, 0, 0);
	}
	
	private static void sendMessagePingBack(final PushMessageEntity pushMessageEntity,
			final DataConst.PushType regType,
			final int errorCode,
			final long tigaseNetTime) {
		try {
			// The numeric channel reported below is derived from the push type by PushTypeUtils.
			int channel = PushTypeUtils.getChannel(regType);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("p1", "2_22_222"));
			params.add(new BasicNameValuePair("u", DataUtil.getNotNullString(GlobalManager.getQiyiDeviceId())));
			params.add(new BasicNameValuePair("pu", DataUtil.getNotNullString(GlobalManager.getPassPortId())));
			params.add(new BasicNameValuePair("os", android.os.Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("v", ""));
			params.add(new BasicNameValuePair("mkey", ""));
			
			// "stime" is the raw device clock at send time, while "rvt" below comes from
			// StandardTimeManager, so the two can differ by the device's clock offset.
			params.add(new BasicNameValuePair("stime", String.valueOf(System.currentTimeMillis())));
			params.add(new BasicNameValuePair("ismult", ""));
			params.add(new BasicNameValuePair("net_work", String.valueOf(NetUtils.getDetailNetType(GlobalManager.getContext()))));
			params.add(new BasicNameValuePair("ua_model", android.os.Build.MODEL));
			params.add(new BasicNameValuePair("p2", DataUtil.getNotNullString(QiyiPrefUtils.getP2(GlobalManager.getContext()))));
			params.add(new BasicNameValuePair("msgid", "0"));
			params.add(new BasicNameValuePair("channel", String.valueOf(channel)));
			params.add(new BasicNameValuePair("appid", String.valueOf(GlobalManager.getAppId())));
			params.add(new BasicNameValuePair("appver", DataUtil.getNotNullString(GlobalManager.getAppVer())));
	        params.add(new BasicNameValuePair("sdkver", "v3.0.43"));
	        // Message fields are added only for a non-null entity, so a null entity still yields a
	        // report, just without noticeid, fc, st and mt.
	        if (pushMessageEntity != null) {
				params.add(new BasicNameValuePair("noticeid", DataUtil.getNotNullString(pushMessageEntity.getId())));
				params.add(new BasicNameValuePair("fc", DataUtil.getNotNullString(pushMessageEntity.getFc())));
				params.add(new BasicNameValuePair("st", String.valueOf(pushMessageEntity.getTimeStamp())));
				params.add(new BasicNameValuePair("mt", String.valueOf(pushMessageEntity.getGlobalFlag())));
	        }
			params.add(new BasicNameValuePair("err", String.valueOf(errorCode)));
			long localPushRecvTime = StandardTimeManager.getStandardTime(GlobalManager.getContext());
			params.add(new BasicNameValuePair("rvt", String.valueOf(localPushRecvTime)));
			
			// "std" is sent only for TIGASE_PUSH with a positive network time; for example,
			// sendPingBack passes 0 and it is left out.
			if (regType == DataConst.PushType.TIGASE_PUSH && tigaseNetTime > 0) {
				params.add(new BasicNameValuePair("std", String.valueOf(tigaseNetTime)));
			}
			// appendParams puts the parameter list onto the base URL for a GET request; the
			// response string returned by the request is not used.
			String getUrl = HttpUtils.appendParams(
					"http://push-stats.example/v5/yhy/push_recv", params);

			HttpUtils.doGetRequestForString(getUrl);
		} catch (Exception e) {
			// Any failure while gathering fields or sending is printed and swallowed, so callers
			// never learn whether the report went out.
			e.printStackTrace();
		}

	}
}
