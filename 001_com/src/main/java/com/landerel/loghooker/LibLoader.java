package com.landerel.loghooker;

import android.util.Log;

class LibLoader {
    /**
     * Empty: calling it only forces class initialization, which loads the library once.
     */
    static void ensure() {
        
    }
    
    static {
        System.loadLibrary("loghooker");
        Log.d("LogHooker.Jni", "libloghooker.so loaded");
    }
    
}
