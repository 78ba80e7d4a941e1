/*
 * Stand-in for libtvguowfdsink.so, the dongle's native Wi-Fi Display sink (RTSP session, stream
 * decoding and rendering; a device piece, not served). WifiDisplayService calls it in place of its
 * native methods. There is no sink engine here: starting a sink fails, as on a device without one,
 * so the service drops the P2P group and reports no rendering.
 */
package com.telledex.multiscreen.wifidisplay;

final class LibWfdSink {

    private LibWfdSink() {
    }

    static boolean startWfdSink(String ip, int port) {
        return false;
    }

    static void stopWfdSink() {
    }
}
