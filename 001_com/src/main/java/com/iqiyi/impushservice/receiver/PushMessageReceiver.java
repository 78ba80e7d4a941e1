/*
 * Turns broadcasts from the push service into callbacks on a subclass. The MESSAGE action carries
 * a pass-through message, which is parsed only to get its id, checked against MessageFilterManager
 * and then handed to onMessage. The RECEIVE action is routed by its error_type extra to the
 * connection, bind, unbind or receipt hooks. Subclasses must implement onMessage; the other hooks
 * do nothing by default, except onPushConnected, which logs.
 */
package com.iqiyi.impushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.data.PushMessageEntity;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.manager.MessageFilterManager;
import com.iqiyi.commom.utils.PushTypeUtils;

/**
 * 广播接收器
 * 包含消息的接收 以及绑定和解绑
 * 
 */
public abstract class PushMessageReceiver extends BroadcastReceiver{
	public static final String TAG="PushMessageReceiver";
	/**
	 * Push type used to parse every pass-through message; inside onReceive the local int pushType
	 * on the RECEIVE path hides it.
	 */
	private static final DataConst.PushType pushType=DataConst.PushType.TIGASE_PUSH;

	public PushMessageReceiver(){
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent!=null){
			String aciton=intent.getAction();
			Bundle bundle=null;
			try {
				// If getExtras throws, bundle stays null and the method returns at the check
				// below.
				bundle= intent.getExtras();
			}catch (Exception e){
			    e.printStackTrace();
			}
			// Runs before the null/empty check, so even a broadcast with no extras or no action
			// sets up the global context.
			GlobalManager.initContextWhenNoExist(context);
			if (bundle==null||TextUtils.isEmpty(aciton)){
				return;
			}
			if (aciton.equals("com.iqiyi.sdk.android.pushservice.action.MESSAGE")){
			    try {
                    String msg = bundle.getString("message");
                    // A missing appid gives -1; a missing msg_id gives 0.
                    int appId = bundle.getInt("appid", -1);
                    long msgId = bundle.getLong("msg_id");
                    LogUtils.logd(TAG, "onReceive appId =" + appId + " msg = " + msg + " msgID = " + msgId);
                    PushMessageEntity messageEntity= PushTypeUtils.parseMessage(msg,pushType,DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH);
                    // If parsing fails or returns null, getId throws, the catch below swallows it
                    // and the message is never delivered; a true from filterMessage also drops it.
                    boolean messageFilted = MessageFilterManager.getInstance().filterMessage(messageEntity.getId());
                    if (!messageFilted) {
                        onMessage(context, appId, msg, msgId);
                    }
                } catch (Exception e) {
			        e.printStackTrace();
				}
			}else if (aciton.equals("com.iqiyi.sdk.android.pushservice.action.RECEIVE")){
			    try {
                    int errorType= bundle.getInt("error_type");
                    // 1904 is a connection notice; a push_type of 0, which is also the default
                    // when the extra is missing, produces no callback.
                    if(errorType == 1904){
                        int pushType = bundle.getInt("push_type",0);
                        LogUtils.logd(TAG, "onReceive EXTRA_PUSH_CONNECT pushType = "+pushType);
                        if(pushType!=0){
                            onPushConnected(context,pushType);
                        }
                    }else {
                        // appid, error_code and error_msg are read for every other error_type, but
                        // only 19001, 1902 and 1903 dispatch a hook; other values are ignored.
                        int appId= bundle.getInt("appid");
                        int errorCode= bundle.getInt("error_code");
                        String errorMsg= bundle.getString("error_msg");
                        if (errorType== 19001){
                            onBind(context,appId,errorCode,errorMsg);
                        }else if (errorType== 1902){
                            onUnBind(context,appId,errorCode,errorMsg);
                        }else if (errorType== 1903){
                            long msgId= bundle.getLong("msg_id");
                            onMessageCallBack(context, appId, errorCode, msgId, errorMsg);
                        }
                    }
                } catch (Exception e) {
			        e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * 处理透传消息
	 * @param context 上下文
	 * @param appId   绑定该client时的appId
	 * @param msg     收到的透传消息
	 * @param msgId   消息的ID
	 */
	public abstract void onMessage(Context context,int appId,String msg,long msgId);


	/**
	 * 处理绑定结果
	 * @param context 上下文
	 * @param appId   绑定的appId
	 * @param errorCode 错误码
	 * @param errorMsg  错误信息
	 */
	@Deprecated
	public void onBind(Context context,int appId,int errorCode,String errorMsg){
	    
	}



	/**
	 * 处理解绑结果
	 * @param context 上下文
	 * @param appId 解绑的appId
	 * @param errorCode 错误码
	 * @param errorMsg 错误信息
	 */
	@Deprecated
	public void onUnBind(Context context,int appId,int errorCode,String errorMsg){
	    
	}

	/**
	 * 处理消息回执结果
	 * @param context 上下文
	 * @param appId 发送回执时的appId
	 * @param errorCode 消息回执的结果码
	 * @param msgId 该条消息的Id
	 * @param errorMsg 错误信息
	 */
	@Deprecated
	public void onMessageCallBack(Context context,int appId,int errorCode,long msgId,String errorMsg){
	    
	}


	/**
	 * app收到长连接建立通知
	 * @param context 上下文
	 * @param pushType 长连接类型
     */
	public void onPushConnected(Context context,int pushType){
	    // The default implementation only logs; override it to react to the connection.
	    LogUtils.logd(TAG, "onPushConnected pushType = "+pushType);
	}



	
}
