/*
 * Stand-in for libSysInput.so, the dongle's native key injector (a device piece, not served): it
 * makes a uinput device and writes key events to it. SystemInput calls it in place of its native
 * methods. A JVM cannot make a kernel input device, so the stand-in behaves as the library does on
 * a system without uinput: creating the device fails (-1) and a send to a bad descriptor fails,
 * which makes the callers take their API path.
 */
package com.telledex.mediacenter.sysinput;

final class LibSysInput {

    private LibSysInput() {
    }

    static int uinputCreate() {
        return -1;
    }

    static int intSendEvent(int fd, int type, int code) {
        return fd < 0 ? -1 : 0;
    }
}
