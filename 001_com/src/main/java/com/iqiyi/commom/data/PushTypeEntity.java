/*
 * Mutable holder that pairs one DataConst.PushType with a channel number, a bitPush integer and
 * two MessageParser instances. One parser is for pass-through data and one for notification data,
 * matching the two DataConst.MessageType formats. It does no parsing itself. Callers pick the
 * parser for a message's format and read the other fields through plain getters and setters.
 */
package com.iqiyi.commom.data;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.parser.MessageParser;

/**
 *定义第三方推送解析实体
 */
public class PushTypeEntity {

    private DataConst.PushType mPushType;
    private int mChannel;
    private int mBitPush;
    private MessageParser mPassThroughParser;
    private MessageParser mNotificationParser;

    /**
     * No argument is checked, so either parser may be stored as null and is returned as given.
     */
    public PushTypeEntity(DataConst.PushType pushType, int channel, int bitPush, MessageParser passThroughParser, MessageParser notificationParser){
        mPushType = pushType;
        mChannel = channel;
        mBitPush = bitPush;
        mPassThroughParser = passThroughParser;
        mNotificationParser = notificationParser;
    }

    public DataConst.PushType getPushType() {
        return mPushType;
    }

    public void setPushType(DataConst.PushType pushType) {
        this.mPushType = pushType;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public int getBitPush() {
        return mBitPush;
    }

    public void setBitPush(int bitPush) {
        this.mBitPush = bitPush;
    }

    public MessageParser  getPassThroughParser() {
        return mPassThroughParser;
    }

    public void setmPassThroughParser(MessageParser passThroughParser) {
        this.mPassThroughParser = passThroughParser;
    }

    public MessageParser  getNotificationParser() {
        return mNotificationParser;
    }

    public void setNotificationParser(MessageParser messageParser) {
        this.mNotificationParser = messageParser;
    }

}
