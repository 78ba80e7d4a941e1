/*
 * Callback contract for receiving a variable-length byte payload through a single method.
 */
package com.landerel.qimo;

public interface IQimoQuickListener {
    public void onQuicklySendMessageRecieved(byte... data);
}
