/*
 * Persists how often and when each promotion prompt was shown, in one private SharedPreferences
 * file, and decides whether it may be shown again. Callers pair each canShow check with its show
 * method, which bumps the count, stamps the time and queues a pingback on the main thread through
 * mHandler. Most prompts allow at most five showings at least a day apart, and the ever-enabled
 * flags suppress the save-worry and play-speed prompts for good.
 */
package com.telledex.promotionui.uis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.VersionUtils;

public class PromotionUIPreference {

    /**
     * Delay before a show's pingback is sent: 5 * 60 * 1000 = 300,000 ms.
     */
    private final static long FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * Minimum gap between showings is 86,400,000 ms; the product fits in an int before it widens
     * to long.
     */
    private final static long ONE_DAY = 24 * 60 * 60 * 1000;

    private final static String PREF_NAME = "promotion";
    private final static String LAST_VERSION = "last_version";

    private static final String EARPHONE_PLAY_LAST = "earphone_play_last";
    private static final String EARPHONE_PLAY_TIMES = "earphone_play_times";

    private static final String DOLBY_PLAY_LAST = "dolby_play_last";
    private static final String DOLBY_PLAY_TIMES = "dolby_play_times";

    private static final String SAVEWORRY_PLAY_LAST = "saveworry_play_last";
    private static final String SAVEWORRY_PLAY_TIMES = "saveworry_play_times";
    private static final String SAVEWORRY_PAUSE_TIMES = "saveworry_pause_times";
    private static final String SAVEWORRY_EVER_ENABLED = "saveworry_ever_enabled";

    private static final String HISTORY_LAST = "history_last";
    private static final String HISTORY_TIMES = "history_times";

    private static final String PLAYSPEED_LAST = "playspeed_last";
    private static final String PLAYSPEED_TIMES = "playspeed_times";
    private static final String PLAYSPEED_EVER_ENABLED = "playspeed_ever_enabled";

    private static final String MOBILE_TRAFFIC_EVER_SHOWED = "mobile_traffic_ever_showed";

    /**
     * Shared by every key, including the caller-chosen ids used by the join and prize methods.
     */
    private SharedPreferences mPref;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PromotionUIPreference sInstance = null;

    /**
     * Message codes for mHandler; each selects one pingback in handleMessage.
     */
    private static final int SEND_EARPHONE_PLAY = 0;
    private static final int SEND_DOLBY_PLAY = 1;
    private static final int SEND_SAVEWORRY_PLAY = 2;
    private static final int SEND_SAVEWORRY_PAUSE = 3;
    private static final int SEND_SAVEWORRY_FINISH = 4;
    private static final int SEND_HISTORY = 5;
    private static final int SEND_PLAYSPEED = 6;

    /**
     * Bound to the main looper, so pingbacks run on the main thread whichever thread called the
     * show method. Special-mode state is read when the message is delivered, not when the prompt
     * was shown.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SEND_EARPHONE_PLAY:
                    PingbackManager.getInstance().sendEarphoneScenePingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.EARPHONEMODE),
                                    PingbackUtils.getNetworkStatus());
                    break;
                case SEND_DOLBY_PLAY:
                    PingbackManager.getInstance().sendDolbyScenePingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.AUDIOBYPASSMODE),
                                    PingbackUtils.getNetworkStatus());
                    break;
                case SEND_SAVEWORRY_PLAY:
                    PingbackManager.getInstance().sendSaveWorryPlayPingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.APPREMOTEMODE),
                                    PingbackUtils.getNetworkStatus());
                    break;
                case SEND_SAVEWORRY_PAUSE:
                    PingbackManager.getInstance().sendSaveWorryPausePingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.APPREMOTEMODE),
                                    PingbackUtils.getNetworkStatus());
                    break;
                case SEND_SAVEWORRY_FINISH:
                    PingbackManager.getInstance().sendSaveWorryFinishPingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.APPREMOTEMODE),
                                    PingbackUtils.getNetworkStatus());
                    break;
                // The history pingback reads no special mode, only the network status.
                case SEND_HISTORY:
                    PingbackManager.getInstance().sendSaveWorryHistoryPingback(PingbackUtils.getNetworkStatus());
                    break;
                case SEND_PLAYSPEED:
                    PingbackManager.getInstance().sendSaveWorrySpeedUpPingback(
                            MediaCenterStateMachine.getInstance().isSpecialModeOn(MediaCenterStateMachine.SpecialMode.SPEEDUPMODE),
                                    PingbackUtils.getNetworkStatus());
                default:
                    break;
            }
        }
    };

    private PromotionUIPreference() {
        // ContextUtil must already hold a context when the first getInstance call runs.
        mPref = ContextUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String currVersion = VersionUtils.getUseableVersionWithDot();
        String lastVersion = mPref.getString(LAST_VERSION, null);
        // On first run lastVersion is null, so the record is written. On any version change only
        // the save-worry play time, play count and pause count restart at zero; the other counters
        // and the ever flags carry over.
        if (! currVersion.equals(lastVersion)) {
            mPref.edit()
                    .putString(LAST_VERSION, currVersion)
                    .putLong(SAVEWORRY_PLAY_LAST, 0)
                    .putInt(SAVEWORRY_PLAY_TIMES, 0)
                    .putInt(SAVEWORRY_PAUSE_TIMES, 0).commit();
        }
    }

    /**
     * The instance is built on the first call and reused after that.
     */
    public static PromotionUIPreference getInstance() {
        if (sInstance == null) {
            sInstance = new PromotionUIPreference();
        }
        return sInstance;
    }

    public void reset() {
        // Also clears the stored version, so the next process to build the instance rewrites it.
        mPref.edit().clear().commit();
    }

    public boolean canShowEarphonePlay() {
        long now = System.currentTimeMillis();
        long last = mPref.getLong(EARPHONE_PLAY_LAST, 0);
        // A never-shown prompt reads last as 0, so the gap check passes. With count 4 and last 25
        // hours ago this returns true; after showEarphonePlay the count is 5, and it returns false
        // from then on.
        return (( now - last ) >= ONE_DAY
                && mPref.getInt(EARPHONE_PLAY_TIMES, 0) < 5 );
    }

    public void showEarphonePlay() {
        int time = mPref.getInt(EARPHONE_PLAY_TIMES, 0) + 1;
        long now = System.currentTimeMillis();
        // commit writes synchronously, so a canShow call right after sees the new count and time.
        mPref.edit().putInt(EARPHONE_PLAY_TIMES, time).putLong(EARPHONE_PLAY_LAST, now).commit();
        // Each call queues its own message, so two shows within five minutes yield two pingbacks.
        mHandler.sendEmptyMessageDelayed(SEND_EARPHONE_PLAY, FIVE_MINUTES);
    }

    public boolean canShowDolbyPlay() {
        long now = System.currentTimeMillis();
        long last = mPref.getLong(DOLBY_PLAY_LAST, 0);
        return (( now - last ) >= ONE_DAY
                && mPref.getInt(DOLBY_PLAY_TIMES, 0) < 5 );
    }

    public void showDolbyPlay() {
        int time = mPref.getInt(DOLBY_PLAY_TIMES, 0) + 1;
        long now = System.currentTimeMillis();
        mPref.edit().putInt(DOLBY_PLAY_TIMES, time).putLong(DOLBY_PLAY_LAST, now).commit();
        mHandler.sendEmptyMessageDelayed(SEND_DOLBY_PLAY, FIVE_MINUTES);
    }

    public boolean canShowSaveWorryPlay() {
        // Once setSaveWorryEverEnabled has run, this prompt is never shown again, whatever the
        // count or time.
        if ( !mPref.getBoolean(SAVEWORRY_EVER_ENABLED, false)) {
            long now = System.currentTimeMillis();
            long last = mPref.getLong(SAVEWORRY_PLAY_LAST, 0);
            return (( now - last ) >= ONE_DAY
                    && mPref.getInt(SAVEWORRY_PLAY_TIMES, 0) < 5 );
        }
        return false;
    }

    public void showSaveWorryPlay() {
        int time = mPref.getInt(SAVEWORRY_PLAY_TIMES, 0) + 1;
        long now = System.currentTimeMillis();
        mPref.edit().putInt(SAVEWORRY_PLAY_TIMES, time).putLong(SAVEWORRY_PLAY_LAST, now).commit();
        mHandler.sendEmptyMessageDelayed(SEND_SAVEWORRY_PLAY, FIVE_MINUTES);
    }

    public boolean canShowSaveWorryPause() {
        // There is no daily gap here, so up to five pause prompts may come back to back.
        return (!mPref.getBoolean(SAVEWORRY_EVER_ENABLED, false) &&
                ( mPref.getInt(SAVEWORRY_PAUSE_TIMES, 0)) < 5);
    }

    public void showSaveWorryPause() {
        int time = mPref.getInt(SAVEWORRY_PAUSE_TIMES, 0) + 1;
        mPref.edit().putInt(SAVEWORRY_PAUSE_TIMES, time).commit();
        mHandler.sendEmptyMessageDelayed(SEND_SAVEWORRY_PAUSE, FIVE_MINUTES);
    }

    public boolean canShowSaveWorryFinish() {
        // Unlimited while the ever-enabled flag is unset; showSaveWorryFinish records nothing and
        // only queues a pingback.
        return !mPref.getBoolean(SAVEWORRY_EVER_ENABLED, false);
    }

    public void showSaveWorryFinish() {
        mHandler.sendEmptyMessageDelayed(SEND_SAVEWORRY_FINISH, FIVE_MINUTES);
    }

    public void setSaveWorryEverEnabled() {
        mPref.edit().putBoolean(SAVEWORRY_EVER_ENABLED, true).commit();
    }

    public boolean canShowHistory() {
        long now = System.currentTimeMillis();
        long last = mPref.getLong(HISTORY_LAST, 0);
        return (( now - last ) >= ONE_DAY
                && mPref.getInt(HISTORY_TIMES, 0) < 5 );
    }

    public void showHistory () {
        int time = mPref.getInt(HISTORY_TIMES, 0) + 1;
        long now = System.currentTimeMillis();
        mPref.edit().putInt(HISTORY_TIMES, time).putLong(HISTORY_LAST, now).commit();
        // Sent at once rather than after the five-minute delay used by the other shows.
        mHandler.sendEmptyMessage(SEND_HISTORY);
    }

    public void setPlaySpeedEverEnabled() {
        mPref.edit().putBoolean(PLAYSPEED_EVER_ENABLED, true).commit();
    }

    public boolean canShowPlaySpeed() {
        // Same daily and five-count rule, but setPlaySpeedEverEnabled blocks it for good, and the
        // version reset in the constructor does not touch these keys.
        if ( !mPref.getBoolean(PLAYSPEED_EVER_ENABLED, false) ) {
            long now = System.currentTimeMillis();
            long last = mPref.getLong(PLAYSPEED_LAST, 0);
            return (( now - last ) >= ONE_DAY
                    && mPref.getInt(PLAYSPEED_TIMES, 0) < 5 );
        }
        return false;
    }

    public void showPlaySpeed() {
        int time = mPref.getInt(PLAYSPEED_TIMES, 0) + 1;
        long now = System.currentTimeMillis();
        mPref.edit().putInt(PLAYSPEED_TIMES, time).putLong(PLAYSPEED_LAST, now).commit();
        mHandler.sendEmptyMessageDelayed(SEND_PLAYSPEED, FIVE_MINUTES);
    }

    public boolean needShowMobileTrafficFirst() {
        // True until showMobileTrafficFirst runs once; reset makes it true again.
        return !mPref.getBoolean(MOBILE_TRAFFIC_EVER_SHOWED, false);
    }

    public void showMobileTrafficFirst() {
        mPref.edit().putBoolean(MOBILE_TRAFFIC_EVER_SHOWED, true).commit();
    }

    /**
     * Join and prize flags share one key space, so the same id in both reads and writes one entry.
     */
    public boolean getJoinShown(String id) {
        return mPref.getBoolean(id, false);
    }

    /**
     * Passing false records the id as explicitly not shown, which reads the same as an absent id.
     */
    public void setJoinShown(String id, boolean show) {
        mPref.edit().putBoolean(id, show).commit();
    }

    public boolean getPrizeShown(String id) {
        return mPref.getBoolean(id, false);
    }

    public void setPrizeShown(String id, boolean show) {
        mPref.edit().putBoolean(id, show).commit();
    }

}
