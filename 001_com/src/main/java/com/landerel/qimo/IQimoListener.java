package com.landerel.qimo;

/**
 * The host's handler of qimo JSON messages: the reply is appended to reply.
 */
public interface IQimoListener {
    void onReceiveSendMessage(int instanceId, String msg, StringBuffer reply);
}
