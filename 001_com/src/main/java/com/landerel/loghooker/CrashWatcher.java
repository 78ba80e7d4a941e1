/*
 * Entry point that initializes JavaCrashHandler and AnrWatcher; its static block first makes sure
 * the log-hooking library has been loaded.
 */
package com.landerel.loghooker;

import com.landerel.loghooker.crash.AnrWatcher;
import com.landerel.loghooker.crash.JavaCrashHandler;

public class CrashWatcher {
    static {
        // ensure() has an empty body. Calling it forces LibLoader's class initialization, and that
        // class's static block performs the load exactly once per class loader.
        LibLoader.ensure();
    }
    
    private static final String TAG = "LogHooker.CrashWatcher";
    
    public static void init() {
        JavaCrashHandler.init();
        AnrWatcher.init();
    }
    
    static public void config(String crashLogPath, int crashLogMaxSize) {
        
    }
    
    static public String getCrashLog() {
        return null;
    }
    
    static public void cleanCrashLog() {
        
    }
}
