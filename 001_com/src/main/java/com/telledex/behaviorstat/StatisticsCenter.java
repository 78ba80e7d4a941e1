/*
 * Singleton that joins a probe loader and a system-log collector and reports probe activity to one
 * Callback. initialize() must run first. Until it succeeds, and after destroy(), mIsInit is false
 * and the entry points return early, null or an empty list. Probes ask the dock to start or stop
 * log delivery. The collector then feeds each log entry to every loaded probe, and loader and
 * probe events reach the Callback with each probe wrapped in a new ProbeWrapper.
 */
package com.telledex.behaviorstat;

import android.content.Context;
import android.util.Log;

import com.landerel.behaviorstat.core.LogData;
import com.landerel.behaviorstat.core.StatisticsDock;
import com.landerel.behaviorstat.core.StatisticsProbe;
import com.landerel.loghooker.LogHooker;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StatisticsCenter {

    /**
     * Dock handed to the loader. Its start and stop methods lock both the dock and the center, so
     * they cannot interleave with initialize() or destroy().
     */
    private class MyDock implements StatisticsDock {

        @Override
        public synchronized void startNotifyLog(StatisticsProbe who) {
            synchronized (StatisticsCenter.this) {
                Log.d(TAG, "startNotifyLog, " + who.getName());
                if (mIsInit) {
                    // The set holds requesters by identity, so a probe that starts twice is stored
                    // once, while startLog() is still called each time.
                    mNeedLogProbe.add(who);
                    mLogger.startLog();
                }
            }
        }

        @Override
        public synchronized void stopNotifyLog(StatisticsProbe who) {
            synchronized (StatisticsCenter.this) {
                Log.d(TAG, "stopNotifyLog, " + who.getName());
                if (mIsInit) {
                    mNeedLogProbe.remove(who);
                    // Logging stops only when the last requester leaves. With probes A and B
                    // started, stopping A leaves {B} and the collector running; stopping B empties
                    // the set and calls stopLog().
                    if (mNeedLogProbe.isEmpty()) {
                        Log.d(TAG, "stop log really");
                        mLogger.stopLog();
                    }
                }
            }
        }

        @Override
        public Object handleEvent(StatisticsProbe who, String event, Object... parameters) {
            // Not locked, so it can run while initialize() or destroy() is in progress; it only
            // checks the flag before handing the event to the callback.
            if (!mIsInit) return null;
            Log.d(TAG, "handleEvent, " + who.getName() + ", " + event);
            return mCallback.handleEvent(new ProbeWrapper(who), event, parameters);
        }

        @Override
        public void log(int priority, String tag, String text) {
            LogHooker.sLog(priority, tag, text);
        }

    }

    private class MyLogListener implements LogCollector.LogCollectorListener {

        @Override
        public void onLog(LogData log) {
            if (!mIsInit) return;
            // Called by the collector for each entry. Every probe the loader holds is notified,
            // not only those in mNeedLogProbe.
            for (StatisticsProbe probe : mLoader) {
                probe.notifyLog(log);
            }
        }

    }

    private class MyProbeLoadListener implements ProbeLoader.ProbeLoadListener {

        @Override
        public void onProbeLoaded(StatisticsProbe probe) {
            Log.d(TAG, "onProbeLoaded, " + probe.getName());
            // The name is logged before the check, but the callback is reached only while
            // initialized.
            if (!mIsInit) return;
            mCallback.onProbeLoaded(new ProbeWrapper(probe));
        }

        @Override
        public synchronized void onNeedRestart() {
            Log.d(TAG, "onNeedRestart");
            if (!mIsInit) return;
            mCallback.onNeedRestart();
        }

    }

    public interface Callback {
        void onProbeLoaded(ProbeWrapper wrapper);
        void onNeedRestart();
        Object handleEvent(ProbeWrapper wrapper, String event, Object... parameters);
    }

    private static final String TAG = "StatisticsCenter";
    private static StatisticsCenter sInstance = null;
    private boolean mIsInit;
    private Callback mCallback;
    private StatisticsDock mDock = new MyDock();
    /**
     * Probes that currently want log entries, guarded by the center's monitor.
     */
    private HashSet<StatisticsProbe> mNeedLogProbe = new HashSet<StatisticsProbe>();
    private LogCollector.LogCollectorListener mLogListener = new MyLogListener();
    private ProbeLoader.ProbeLoadListener mLoadListener = new MyProbeLoadListener();
    private LogCollector mLogger;
    private ProbeLoader mLoader;
    public static synchronized StatisticsCenter instance() {
        if (sInstance == null) {
            sInstance = new StatisticsCenter();
        }
        return sInstance;
    }

    private StatisticsCenter() {
        mLogger = new SystemLogCollector();
        mLoader = new LocalProbeLoader();
    }

    public synchronized void initialize(Context context, Callback callback) {
        Log.d(TAG, "initialize");
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            Log.d(TAG, "only work on dongle, abortdssAAAaAAAAAAAAAAA");
            return;
        }

        // The callback is stored before the null check, so a null callback throws here and leaves
        // mIsInit, the collector and the loader untouched.
        mCallback = callback;
        if (mCallback == null) {
            throw new NullPointerException("callback is null");
        }
        // Set before the loader starts, so any probe reported while the loader initializes passes
        // the mIsInit check in onProbeLoaded and reaches the callback.
        mIsInit = true;
            
        mLogger.initialize(context, mLogListener);
        mLoader.initialize(context, mDock, mLoadListener);
    }

    public synchronized void destroy() {
        Log.d(TAG, "destroy");
        // Cleared first, so callbacks arriving while the collector and loader shut down are
        // dropped.
        mIsInit = false;
        mLogger.destory();
        mLoader.destory();
    }

    /**
     * Returns null when not initialized or when no probe has that name.
     */
    public synchronized ProbeWrapper getProbe(String name) {
        if (!mIsInit) return null;
        
        Log.d(TAG, "getProbe, name: " + name);
        // A name with no loaded probe gives null, which the callers check for.
        StatisticsProbe probe = mLoader.getProbe(name);
        return probe == null ? null : new ProbeWrapper(probe);
    }

    public synchronized List<ProbeWrapper> getAllProbes() {
        List<ProbeWrapper> wrappers = new ArrayList<ProbeWrapper>();
        // Always returns a fresh list, empty when not initialized, never null.
        if (!mIsInit) return wrappers;
        for (StatisticsProbe probe : mLoader) {
            wrappers.add(new ProbeWrapper(probe));
        }
        return wrappers;
    }

}
