package com.landerel.qimo;

/**
 * Told when the first phone connects (true) and when the last one leaves (false).
 */
public interface IQimoConnectionListener {
    void onReceiveDeviceConnect(boolean status);
}
