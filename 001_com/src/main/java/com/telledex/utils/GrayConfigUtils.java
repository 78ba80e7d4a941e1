package com.telledex.utils;

import android.util.Log;

import java.util.Calendar;

/**
 * Gray (staged) switches sent by the background-control server, one per {@link GrayType}, kept in
 * preferences. A switch is on when its status is 1 and, for a timed type (type != 0), the current
 * time of day lies in one of its periods ("hh:mm:ss-hh:mm:ss,...").
 */
public class GrayConfigUtils {
    private static final String TAG = "GrayConfigUtils";

    /**
     * The ordinal is sent to the server as the type id, so the order is fixed.
     */
    public enum GrayType {
        IJKPLAYER, QLSACCE, BILIACCE, BAIDUACCE, BAIDUHIGHACCE, ZHIBOACCE, FULLDOWNLOAD, WOLIVEACCE,
        TVGUOPLAYERCACHE, TVGUOVRS
    }

    /**
     * The server's "data" object.
     */
    public static class GrayConfig {
        public int status;
        public int type;
        public String period;

        @Override
        public String toString() {
            return "GrayConfig[status=" + status + ", type=" + type + ", period=" + period + "]";
        }
    }

    public static int getGrayStatus(GrayType grayType) {
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        switch (grayType) {
            case IJKPLAYER: return sp.getIJKPlayerGrayStatus();
            case QLSACCE:
            case BILIACCE: return sp.getBiliAcceGrayStatus();
            case BAIDUACCE: return sp.getBaiduYunAcceGrayStatus();
            case BAIDUHIGHACCE: return sp.getBaiduYunHighAcceGrayStatus();
            case ZHIBOACCE: return sp.getZhiboAcceGrayStatus();
            case FULLDOWNLOAD: return sp.getFullDownloadGrayStatus();
            case WOLIVEACCE: return sp.getWoLiveAcceGrayStatus();
            case TVGUOPLAYERCACHE: return sp.getLanderelPlayerCacheGrayStatus();
            case TVGUOVRS: return sp.getLanderelVrsGrayStatus();
            default: return 0;
        }
    }

    private static int getGrayType(GrayType grayType) {
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        switch (grayType) {
            case IJKPLAYER: return sp.getIJKPlayerGrayType();
            case QLSACCE:
            case BILIACCE: return sp.getBiliAcceGrayType();
            case BAIDUACCE: return sp.getBaiduYunAcceGrayType();
            case BAIDUHIGHACCE: return sp.getBaiduYunHighAcceGrayType();
            case ZHIBOACCE: return sp.getZhiboAcceGrayType();
            case FULLDOWNLOAD: return sp.getFullDownloadGrayType();
            case WOLIVEACCE: return sp.getWoLiveAcceGrayType();
            case TVGUOPLAYERCACHE: return sp.getLanderelPlayerCacheGrayType();
            case TVGUOVRS: return sp.getLanderelVrsGrayType();
            default: return 0;
        }
    }

    private static String getGrayPeriod(GrayType grayType) {
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        switch (grayType) {
            case IJKPLAYER: return sp.getIJKPlayerGrayPeriod();
            case QLSACCE:
            case BILIACCE: return sp.getBiliAcceGrayPeriod();
            case BAIDUACCE: return sp.getBaiduYunAcceGrayPeriod();
            case BAIDUHIGHACCE: return sp.getBaiduYunHighAcceGrayPeriod();
            case ZHIBOACCE: return sp.getZhiboAcceGrayPeriod();
            case FULLDOWNLOAD: return sp.getFullDownloadGrayPeriod();
            case WOLIVEACCE: return sp.getWoLiveAcceGrayPeriod();
            case TVGUOPLAYERCACHE: return sp.getLanderelPlayerCacheGrayPeriod();
            case TVGUOVRS: return sp.getLanderelVrsGrayPeriod();
            default: return "";
        }
    }

    /**
     * A null config (an empty server answer) changes nothing.
     */
    public static void setGrayConfig(GrayType grayType, GrayConfig config) {
        Log.d(TAG, "setGrayConfig " + grayType + " " + config);
        if (config == null) {
            return;
        }
        SharePrefereceUtil sp = SharePrefereceUtil.getInstance();
        String period = config.period == null ? "" : config.period;
        switch (grayType) {
            case IJKPLAYER:
                sp.setIJKPlayerGrayStatus(config.status);
                sp.setIJKPlayerGrayType(config.type);
                sp.setIJKPlayerGrayPeriod(period);
                break;
            case QLSACCE:
            case BILIACCE:
                sp.setBiliAcceGrayStatus(config.status);
                sp.setBiliAcceGrayType(config.type);
                sp.setBiliAcceGrayPeriod(period);
                break;
            case BAIDUACCE:
                sp.setBaiduYunAcceGrayStatus(config.status);
                sp.setBaiduYunAcceGrayType(config.type);
                sp.setBaiduYunAcceGrayPeriod(period);
                break;
            case BAIDUHIGHACCE:
                sp.setBaiduYunHighAcceGrayStatus(config.status);
                sp.setBaiduYunHighAcceGrayType(config.type);
                sp.setBaiduYunHighAcceGrayPeriod(period);
                break;
            case ZHIBOACCE:
                sp.setZhiboAcceGrayStatus(config.status);
                sp.setZhiboAcceGrayType(config.type);
                sp.setZhiboAcceGrayPeriod(period);
                break;
            case FULLDOWNLOAD:
                sp.setFullDownloadGrayStatus(config.status);
                sp.setFullDownloadGrayType(config.type);
                sp.setFullDownloadGrayPeriod(period);
                break;
            case WOLIVEACCE:
                sp.setWoLiveAcceGrayStatus(config.status);
                sp.setWoLiveAcceGrayType(config.type);
                sp.setWoLiveAcceGrayPeriod(period);
                break;
            case TVGUOPLAYERCACHE:
                sp.setLanderelPlayerCacheGrayStatus(config.status);
                sp.setLanderelPlayerCacheGrayType(config.type);
                sp.setLanderelPlayerCacheGrayPeriod(period);
                break;
            case TVGUOVRS:
                sp.setLanderelVrsGrayStatus(config.status);
                sp.setLanderelVrsGrayType(config.type);
                sp.setLanderelVrsGrayPeriod(period);
                break;
            default:
                break;
        }
    }

    /**
     * True when the switch is on now.
     */
    public static boolean getGrayConfig(GrayType grayType) {
        if (getGrayStatus(grayType) != 1) {
            return false;
        }
        if (getGrayType(grayType) == 0) {
            return true;
        }
        return isInPeriod(getGrayPeriod(grayType));
    }

    private static boolean isInPeriod(String period) {
        if (StringUtils.isEmpty(period)) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);
        for (String p : period.split(",")) {
            String[] times = p.trim().split("-");
            if (times.length != 2) {
                continue;
            }
            int start = secondOfDay(times[0]);
            int end = secondOfDay(times[1]);
            if (start >= 0 && start <= now && now <= end) {
                return true;
            }
        }
        return false;
    }

    private static int secondOfDay(String time) {
        try {
            String[] t = time.trim().split(":");
            return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
        } catch (Exception e) {
            Log.w(TAG, "bad period time " + time);
            return -1;
        }
    }
}
