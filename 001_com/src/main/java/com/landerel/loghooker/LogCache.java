/*
 * Process-wide facade over app log hooking (LogHooker) and system log buffers (SystemLog). It can
 * hook the app's own logging and stream hooked app rows or the system and main buffers to one
 * observer each, on a dedicated polling thread. It can also return a batch of cached rows, or
 * collect rows from one buffer in the background through SysLogFetcher. System-buffer observers
 * and fetchers are allowed only when the process runs under the system uid, which is checked once
 * at construction. Threads stop cooperatively: quit clears a flag that each loop checks between
 * reads.
 */
package com.landerel.loghooker;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;

public final class LogCache {
    private final static String TAG = "LogHooker.Cache";
    /**
     * Created eagerly when the class loads, so the uid check and instance lookups in the
     * constructor run on first use of LogCache.
     */
    private static LogCache sInstance = new LogCache();
    
    private final LogHooker mHooker;
    private final SystemLog mSystemLog;
    /**
     * True only when this process's uid equals the uid registered for "system"; it gates the
     * system observer and getSysLogFetcher.
     */
    private final boolean mIsSystem;
    /**
     * At most one app observer thread and one system observer thread run at a time; each field is
     * null when none is running.
     */
    private MyThread mAppObserverThread;
    private MyThread mSysObserverThread;
    
    /**
     * Callback for SysLogFetcher: filter decides for each row whether to keep it, and error
     * reports a failed open or read.
     */
    public interface LogFetchEvent {
        boolean filter(long time, int pid, int tid, int logid, int priority, String tag, String log);
        void error(Exception e);
    }
    
    /**
     * Receives the field values of each streamed row on the observer's own thread; the system
     * observer also calls onError when it stops on a failure.
     */
    public static interface LogObserver {
        void onLog(long time, int pid, int tid, int logid, int priority, String tag, String log);
        void onError(Exception e);
    }
    
    /**
     * Collects rows from one log id on a background thread between startFetch and endFetch. It
     * serves as its own default event, keeping every row and logging errors.
     */
    public final class SysLogFetcher implements LogFetchEvent {
        private LogFetchEvent mEvent;
        private final int mLogid;
        private final MyThread mThread;
        private final LinkedList<LogRow> mResult;
        
        private SysLogFetcher(int logid, int priority) {
            mLogid = logid;
            // The thread is created here but started only in startFetch, and a Thread can be
            // started once, so each fetcher runs a single time.
            mThread = new MyThread(toString(), priority) {
                @Override
                public void run() {
                    super.run();
                    int logfd = mSystemLog.openLog(mLogid, false);
                    if(logfd >= 0) {
                        int res;
                        LogRow tmpLog = new LogRow();
                        // readLog: 1 = a row was read, -1 = error, -2 = nothing to read
                        while(mRun) {
                            res = mSystemLog.readLog(logfd, tmpLog);
                            // The flag is checked again after each read, so a row read after
                            // endFetch is not kept.
                            if(!mRun) {
                                break;
                            }
                            if(res == -1) {
                                mSystemLog.closeLog(logfd);
                                mEvent.error(new Exception("main log fd read failed"));
                                return;
                            } else if(res == -2) {
                                // Nothing to read: wait 50 ms, then poll again.
                                SystemClock.sleep(50);
                            } else if(res == 1) {
                                if(mEvent.filter(tmpLog.time, tmpLog.pid, tmpLog.tid, 
                                        tmpLog.logId, tmpLog.priority, tmpLog.tag, 
                                        tmpLog.text)) {
                                    // tmpLog is reused for every read, so each kept row is stored
                                    // as a clone; adding tmpLog itself would make every entry the
                                    // same object.
                                    mResult.add(tmpLog.clone());
                                }
                            }
                        }
                        mSystemLog.closeLog(logfd);
                    } else {
                        mEvent.error(new Exception("system log fd open failed"));
                    }
                }                
            };
            mResult = new LinkedList<LogRow>();
        }
        
        /**
         * A null event makes the fetcher use its own filter and error methods.
         */
        public void startFetch(LogFetchEvent event) {
            mEvent = event;
            if(mEvent == null) {
                mEvent = this;
            }
            mThread.start();
        }

        /**
         * quit only clears the run flag and does not wait for the thread; the returned list is the
         * same one the thread fills.
         */
        public LinkedList<LogRow> endFetch() {
            mThread.quit();
            return mResult;
        }
        
        @Override
        public boolean filter(long time, int pid, int tid, int logid, int priority, String tag, String log) {
            return true;
        }

        @Override
        public void error(Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Thread with a cooperative stop flag; subclasses call super.run() first so the requested
     * priority is applied to the running thread itself.
     */
    private class MyThread extends Thread {
        private final int mPriority;
        /**
         * Loop condition for subclass run methods; quit sets it to false.
         */
        boolean mRun;
        
        MyThread(String name, int priority) {
            super(name);
            mPriority = priority;
            mRun = true;
        }
        
        public void quit() {
            mRun = false;
        }
        
        @Override
        public void run() {
            Process.setThreadPriority(mPriority);
        }
    }
    
    public static LogCache instance() {
        return sInstance;
    }
    
    /**
     * The uid comparison happens once here, so mIsSystem never changes afterwards.
     */
    private LogCache() {
        mHooker = LogHooker.instance();
        mSystemLog = SystemLog.instance();
        int syslogUid = Process.getUidForName("system");
        mIsSystem = (syslogUid == Process.myUid());
        Log.d(TAG, "system uid: " + syslogUid + ", my uid: " + Process.myUid());
    }
    
    /**
     * Configuration calls return this so they can be chained.
     */
    public LogCache hookAppLogs() {
        mHooker.hook();
        return this;
    }
    
    public LogCache initProvider(String authority) {
        LogProvider.init(authority);
        return this;
    }
    
    public LogCache setApplogSize(String authority, int cacheSize, int tagMaxSize, int logMaxSize) {
        mHooker.setCacheSize(cacheSize, tagMaxSize, logMaxSize);
        return this;
    }
    
    /**
     * Throws unless app logs are hooked, no app observer is running and the observer is non-null.
     * The new thread polls LogHooker, forwards each row, and sleeps 50 ms whenever no row is
     * available.
     */
    public synchronized LogCache enableAppLogObserver(final LogObserver observer, int threadPriority) {
        if (!mHooker.isHooked()) {
            throw new RuntimeException("app log isn't hooked");
        }
        
        if (null != mAppObserverThread) {
            throw new RuntimeException("only allow one log observer enable");
        }
        
        if (null == observer) {
            throw new NullPointerException("observer is null");
        }
        
        mAppObserverThread = new MyThread("app log observer", threadPriority) {
            @Override
            public void run() {
                super.run();
                // One row object is reused across reads; observers receive its field values, not
                // the object.
                LogRow tmpLog = new LogRow();
                while (mRun) {
                    if (mHooker.readLog(tmpLog, true)) {
                        observer.onLog(tmpLog.time, tmpLog.pid, tmpLog.tid, tmpLog.logId, 
                                tmpLog.priority, tmpLog.tag, tmpLog.text);
                    } else {
                        SystemClock.sleep(50);
                    }
                }
            }            
        };
        
        mAppObserverThread.start();
        
        return this;
    }
    
    /**
     * Clears the slot at once, so a new observer can be enabled while the old thread is still
     * finishing its last read.
     */
    public synchronized LogCache disableAppLogObserver() {
        if (mAppObserverThread != null) {
            mAppObserverThread.quit();
            mAppObserverThread = null;
        }
        return this;
    }
    
    /**
     * Same checks as the app observer, plus the system uid check. The thread first drains the rows
     * already buffered in the system buffer, then in the main buffer, then alternates between both
     * as new rows arrive.
     */
    public synchronized LogCache enableSysLogObserver(final LogObserver observer, int threadPriority) {
        if(!mIsSystem) {
            throw new RuntimeException("not allow observe system log cause user isn't system");
        }
        
        if (null != mSysObserverThread) {
            throw new RuntimeException("only allow one log observer enable");
        }
        
        if (null == observer) {
            throw new NullPointerException("observer is null");
        }
        
        mSysObserverThread = new MyThread("sys log observer", threadPriority) {
            private int mSystemFd;
            private int mMainFd;
            
            private void onLog(LogRow log) {
                observer.onLog(log.time, log.pid, log.tid, log.logId, 
                        log.priority, log.tag, log.text);
            }
            
            // Closes descriptors that are non-negative and frees the observer slot only if it
            // still refers to this thread, so a newer observer is not cleared; then it passes the
            // reason to onError.
            private void handleError(String reason) {
                if(mMainFd >= 0) {
                    mSystemLog.closeLog(mMainFd);
                }
                if(mSystemFd >= 0) {
                    mSystemLog.closeLog(mSystemFd);
                }
                synchronized(this) {
                    if(mSysObserverThread == this) {
                        mSysObserverThread = null;
                    }                
                }
                observer.onError(new Exception(reason));
            }
            
            @Override
            public final void run() {
                super.run();
                
                //open system log fd
                mSystemFd = mSystemLog.openLog(LogID.SYSTEM, false);
                // Both buffers must open; a failure on either ends the thread through handleError.
                if(mSystemFd < 0) {
                    handleError("system log fd open failed");
                    return;
                }
                
                //open main log fd
                mMainFd = mSystemLog.openLog(LogID.MAIN, false);
                if(mMainFd < 0) {
                    handleError("main log fd open failed");
                    return;
                }
                
                LogRow tmpLog = new LogRow();
                int sres, mres;
                
                // readLog: 1 = a row was read, -1 = error, -2 = nothing to read
                //read all sys caches
                while(mRun) {
                    // Drain phase: -2 means the buffer is empty for now, which ends its backlog
                    // read, so backlog system rows are delivered before backlog main rows.
                    sres = mSystemLog.readLog(mSystemFd, tmpLog);
                    if(sres == -1) {
                        handleError("system log fd read failed");
                        return;
                    } else if(sres == -2) {
                        break;
                    } else if(sres == 1) {
                        onLog(tmpLog);
                    }
                }
                
                //read all main caches
                while(mRun) {
                    mres = mSystemLog.readLog(mMainFd, tmpLog);
                    if(mres == -1) {
                        handleError("main log fd read failed");
                        return;
                    } else if(mres == -2) {
                        break;
                    } else if(mres == 1) {
                        onLog(tmpLog);
                    }
                }
                
                //read real time
                while(mRun) {
                    // The real-time phase reads one row from each buffer per pass, so a busy
                    // buffer cannot hold back the other.
                    sres = mSystemLog.readLog(mSystemFd, tmpLog);
                    if(sres == -1) {
                        handleError("sys log fd read failed");
                        return;
                    } else if(sres == 1){
                        onLog(tmpLog);
                    }
                    
                    mres = mSystemLog.readLog(mMainFd, tmpLog);
                    if(mres == -1) {
                        handleError("main log fd read failed");
                        return;
                    } else if(mres == 1) {
                        onLog(tmpLog);
                    }
                    
                    //both timeout, sleep 200ms
                    if(sres == -2
                            && mres == -2) {
                        // Sleeps only when both buffers were empty; a pass that returned a system
                        // row but an empty main buffer loops again at once.
                        SystemClock.sleep(200);
                    }
                }
                
                // A normal stop after disable closes both descriptors without calling onError.
                mSystemLog.closeLog(mSystemFd);
                mSystemLog.closeLog(mMainFd);
            }            
        };
        
        mSysObserverThread.start();
        
        return this;
    }
    
    public synchronized LogCache disableSysLogObserver() {
        if (mSysObserverThread != null) {
            mSysObserverThread.quit();
            mSysObserverThread = null;
        }
        return this;
    }
    
    /**
     * Batch reads go straight to LogHooker and SystemLog and do not involve the observer threads.
     */
    public LinkedList<LogRow> fetchAppLogs(int count) {
        return mHooker.fetchLogs(count);
    }
    
    public LinkedList<LogRow> fetchSystemLogs(int logId, int count) {
        return mSystemLog.fetchLogs(logId, count);
    }
    
    /**
     * Returns null for a non-system process; the fetcher thread runs at priority 0.
     */
    public SysLogFetcher getSysLogFetcher(int logid) {
        return mIsSystem ? new SysLogFetcher(logid, 0) : null;
    }
    
    public boolean isSystem() {
        return mIsSystem;
    }
    
    public boolean isAppLogHooked() {
        return mHooker.isHooked();
    }
    
}
