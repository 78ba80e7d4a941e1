/*
 * Keeps a static table that ties each registered push type to a channel code, a bit position and
 * the parsers for its messages, and answers lookups against it. Lists of types are packed into an
 * int mask by setting each entry's bit, and a mask is unpacked by testing its low eight bits. The
 * static initializer fills the table once with two entries that share one parser object, so
 * lookups here can only resolve those two types; any other type yields null, -1 or an empty
 * result.
 */
package com.iqiyi.commom.utils;

import android.content.Context;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.data.PushMessageEntity;
import com.iqiyi.commom.data.PushTypeEntity;
import com.iqiyi.commom.log.LogUtils;
import com.iqiyi.commom.parser.MessageParser;
import com.iqiyi.impushservice.manager.QiyiPushManager;
import com.iqiyi.impushservice.parser.QiyiMessageParser;

import java.util.ArrayList;
import java.util.List;

public class PushTypeUtils {
    private static final String TAG="PushTypeUtils";

    /** qiyi push bit **/
    private static final int BIT_QIYI_PUSH=0;
    private static final int BIT_MI_PUSH=1;
    private static final int BIT_HW_PUSH=2;
    /** tigase bit **/
    private static final int BIT_TIGASE_PUSH=5;
    private static final int BIT_FLYME_PUSH=7;
    /**
     * Returned by getChannel and getKeplerPushValueByPushType when the type has no table entry.
     */
    private static final int DATA_ERROR=-1;

    private static final int CHANNEL_PUSH=1;
    private static final int CHANNEL_IM_PUSH=2;
    private static final int CHANNEL_MI_PUSH=4;
    /** hw push channel code **/
    private static final int CHANNEL_HW_PUSH=5;
    /** flyme push channel code **/
    private static final int CHANNEL_FLYME_PUSH=7;
    private  static  List<PushTypeEntity> mPushDataList=new ArrayList<>();

    private  static MessageParser mQiyiParser=new QiyiMessageParser();
    static {
        mPushDataList.clear();
        mPushDataList.add(new PushTypeEntity(DataConst.PushType.QIYI_PUSH, CHANNEL_PUSH, BIT_QIYI_PUSH, mQiyiParser, mQiyiParser));
        mPushDataList.add(new PushTypeEntity(DataConst.PushType.TIGASE_PUSH,CHANNEL_IM_PUSH, BIT_TIGASE_PUSH, mQiyiParser, mQiyiParser));
    }
    /**
     * Linear scan that returns the first entry whose type matches, or null when none does.
     */
    private static PushTypeEntity getPushTypeEntityByPushType(DataConst.PushType pushType){
        int i;
        for(i=0;i<mPushDataList.size();i++){
            if(mPushDataList.get(i).getPushType()==pushType)
                return mPushDataList.get(i);
        }
        return null;
    }
    /**
     * Same scan as above but keyed on the bit position; a bit with no entry gives null.
     */
    private static PushTypeEntity getPushTypeEntityByBit(int bitPush){
        int i;
        for(i=0;i<mPushDataList.size();i++){
            if(mPushDataList.get(i).getBitPush()==bitPush)
               return mPushDataList.get(i);
        }
        return  null;
    }
    /**
     * the push type default value is little endian.
     */
    public static List<DataConst.PushType> parasType(final int value) {
        List<DataConst.PushType> pushTypeList = new ArrayList<>();
        // The byte cast drops everything above the low eight bits of value, so higher flags are
        // never seen here.
        byte bitAry[] = DataUtil.getBitArrayLittleEndian((byte) value);
        for (int i = 0; i < 8; ++i) {//only 8 bits
            if (bitAry[i] == 1) {
                // Set bits with no registered entry, such as bit 1, are skipped rather than
                // reported.
                PushTypeEntity entity=getPushTypeEntityByBit(i);
                if(entity!=null)
                    pushTypeList.add(entity.getPushType());
            }
        }

        return pushTypeList;
    }

    /**
     * Example: [QIYI_PUSH, TIGASE_PUSH] gives 1<<0 | 1<<5 = 33. A repeated type ORs the same bit
     * again and changes nothing; null or empty input gives 0.
     */
    public static int getPushTypeValue(final List<DataConst.PushType> typeAry) {
        int value = 0;
        if (typeAry == null || typeAry.size() == 0)
            return value;

        for (DataConst.PushType type : typeAry) {
            PushTypeEntity entity=getPushTypeEntityByPushType(type);
            if(entity!=null)
                value|=1<<entity.getBitPush();
        }
        return value;
    }
    public static int getChannel(final DataConst.PushType pushType){
        PushTypeEntity entity=getPushTypeEntityByPushType(pushType);
        if(entity!=null)
            return entity.getChannel();
        return DATA_ERROR;
    }
    /**
     * Gives the single-bit mask for one type, e.g. TIGASE_PUSH gives 1<<5 = 32.
     */
    public static int getKeplerPushValueByPushType(final DataConst.PushType pushType){
        PushTypeEntity entity=getPushTypeEntityByPushType(pushType);
        if(entity!=null)
            return 1<<entity.getBitPush();
        return DATA_ERROR;
    }

    /**
     * An unknown push type or any message type other than the two checked falls through to an
     * entity built from an empty string, so callers never get null.
     */
    public static PushMessageEntity parseMessage(String content, DataConst.PushType type, DataConst.MessageType messageType){
        PushTypeEntity entity=getPushTypeEntityByPushType(type);
        if(entity!=null){
            if(messageType== DataConst.MessageType.MESSAGE_TYPE_PASS_THROUGH){
                return entity.getPassThroughParser().parseMessageEntity(content);
            }else if(messageType== DataConst.MessageType.MESSAGE_TYPE_NOTIFICATION){
                return entity.getNotificationParser().parseMessageEntity(content);
            }
        }
        return new PushMessageEntity("");
    }
    /**
     * Both registered types call the same startWork, so a list holding both calls it twice in a
     * row.
     */
    public static void startPushService(Context context,List<DataConst.PushType> pushTypeAry){
       if(pushTypeAry!=null && pushTypeAry.size()!=0){
            for(DataConst.PushType pushType :pushTypeAry){
                if(pushType== DataConst.PushType.QIYI_PUSH){
                     QiyiPushManager.startWork();
                }else if(pushType== DataConst.PushType.TIGASE_PUSH) {
                     QiyiPushManager.startWork();
                }
                else {
                    LogUtils.logd(TAG,"gStartWork error type = "+pushType);
                }
            }
        }else{
           LogUtils.logd(TAG,"gStartWork error type empty");
       }
    }
    /**
     * skip the qiyi push and im push type
     */
    public static List<DataConst.PushType> getNoQiyiPushType(){
        int i;
        List<DataConst.PushType> pushAry=new ArrayList<>();
         for(i=0;i<mPushDataList.size();i++){
             DataConst.PushType pushType=mPushDataList.get(i).getPushType();
             if(pushType!= DataConst.PushType.QIYI_PUSH && pushType!= DataConst.PushType.TIGASE_PUSH){
                 pushAry.add(pushType);
             }
         }
         return pushAry;
    }
}
