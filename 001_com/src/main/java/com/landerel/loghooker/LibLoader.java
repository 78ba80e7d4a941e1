package com.landerel.loghooker;

import android.util.Log;

class LibLoader {
    /**
     * Empty: calling it only forces class initialization, which loads the library once.
     */
    static void ensure() {
        
    }
    
    static {
        // libloghooker.so is a device piece: its stand-in (stubs/) runs in Java.
        LibLogHooker.load();
        Log.d("LogHooker.Jni", "libloghooker.so loaded");
    }
    
}
