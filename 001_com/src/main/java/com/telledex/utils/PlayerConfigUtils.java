/*
 * Keeps one process-wide PlayerConfig of player feature flags, answers static queries from it, and
 * lets callers replace it. The static initializer builds the config from four flags stored through
 * SharePrefereceUtil. setPlayerConfig swaps in a new object and writes the same four flags back to
 * storage. support_h265 and support_4k_puma are held only in memory, start false after each load,
 * and are dropped whenever setPlayerConfig installs an object that does not carry them.
 */
package com.telledex.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

public class PlayerConfigUtils {
    private static PlayerConfig mPlayerConfig;

    /**
     * Computed once at class load and upper-cased with the default locale, so later locale changes
     * do not affect it.
     */
    public static String modelName = Build.MODEL.toUpperCase(Locale.getDefault());
    /**
     * Read once at class load from DeviceUtils and never refreshed.
     */
    public static String cpuInfo = DeviceUtils.getCpuInfo();

    public static final String X1_CPUINFO = "darcy";
    public static final String OLD_X1_CPUINFO = "foster_e";
    public static final String SHARP_V500_CPUINFO = "hi3751";
    /**
     * Shares its string with SHARP_V500_CPUINFO, so a match against cpuInfo alone cannot tell the
     * two apart.
     */
    public static final String SHARP_V600_CPUINFO = "hi3751";
    public static final String MST638_CPUINFO = "monet";

    static {
        // Runs before any static method can be used, so mPlayerConfig is never null when the
        // accessors read it.
        initConfig();
    }


    /**
     * config must be non-null because its fields are read directly. Only ijkplayer,
     * multiplayer_switch, earphone_no_cover_bg and support_4k are persisted. The H265, Puma-4K and
     * qiyiwhite values live only in the in-memory object.
     */
    public static void setPlayerConfig(PlayerConfig config) {
        mPlayerConfig = config;
        SharePrefereceUtil.getInstance().setPlayerConfigIjk(config.ijkplayer);
        SharePrefereceUtil.getInstance().setPlayerConfigMultiPlayer(config.multiplayer_switch);
        SharePrefereceUtil.getInstance().setPlayerConfigNoCover(config.earphone_no_cover_bg);
        SharePrefereceUtil.getInstance().setPlayerConfig4K(config.support_4k);
    }

    /**
     * Builds the config from the four stored flags through the four-argument constructor, so
     * support_h265 and support_4k_puma start as false.
     */
    private static void initConfig() {
        mPlayerConfig = new PlayerConfig(SharePrefereceUtil.getInstance().getPlayerConfigIjk(),
                SharePrefereceUtil.getInstance().getPlayerConfigMultiPlayer(),
                SharePrefereceUtil.getInstance().getPlayerConfigNoCover(),
                SharePrefereceUtil.getInstance().getPlayerConfig4K());
    }

    /**
     * 是否支持ijkplayer
     *
     * @return
     */
    public static boolean isIjkPlayerSupport() {
        // Both the stored flag and the gray switch must be true. For example, a stored true with
        // the IJKPLAYER gray switch off gives false.
        return mPlayerConfig.ijkplayer && GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.IJKPLAYER);
    }

    /**
     * 是否支持多画面播放
     *
     * @return
     */
    public static boolean isMultiPlayerSupport() {
        return mPlayerConfig.multiplayer_switch;
    }

    /**
     * 耳机模式下是否去掉背景图
     *
     * @return
     */
    public static boolean isEarphoneNoCoverBg() {
        return mPlayerConfig.earphone_no_cover_bg;
    }


    /**
     * 是否支持4K播放
     *
     * @return
     */
    public static boolean is4KPlayerSupport() {
        return mPlayerConfig.support_4k;
    }

    public static void setH265Support(boolean support) {
        // Writes into the current object only. A later setPlayerConfig replaces that object, and
        // the value then comes from the new config.
        mPlayerConfig.support_h265 = support;
    }

    /**
     * 是否支持h265解码
     */
    public static boolean isH265Support() {
        return mPlayerConfig.support_h265;
    }

    //puma开关是否支持4K逻辑
    public static void set4KSupportFromPuma(boolean support) {
        // Held only in memory. It resets to false on the next process start and whenever
        // setPlayerConfig supplies an object without it.
        mPlayerConfig.support_4k_puma = support;
    }

    // 若使用Puma开关控制，先判断是否支持4K
    public static boolean is4KSupportFromPuma() {
        return mPlayerConfig.support_4k_puma;
    }

    /**
     * A plain holder with public fields. The constructor sets four flags, leaving support_h265 and
     * support_4k_puma false and qiyiwhite null until assigned.
     */
    public static class PlayerConfig {
        @Override
        public String toString() {
            // Leaves out support_h265 and support_4k_puma, so logged output does not show those
            // two flags.
            return "PlayerConfig{" +
                    "ijkplayer=" + ijkplayer +
                    ", multiplayer_switch=" + multiplayer_switch +
                    ", earphone_no_cover_bg=" + earphone_no_cover_bg +
                    ", support_4k=" + support_4k +
                    ", qiyiwhite=" + Arrays.toString(qiyiwhite) +
                    '}';
        }

        public boolean ijkplayer;
        public boolean multiplayer_switch;
        public boolean earphone_no_cover_bg; //耳机模式下是否去掉背景
        public boolean support_4k;   //是否支持4K
        public boolean support_h265; //是否支持H265解码
        public boolean support_4k_puma; //Puma开关是否支持4K
        /**
         * The nested classes are inner, not static, so each QiyiWhite, Value and Result instance
         * needs an instance of its enclosing class to be created.
         */
        public QiyiWhite[] qiyiwhite;
        public class QiyiWhite
        {
            @Override
            public String toString() {
                return "QiyiWhite{" +
                        "value=" + Arrays.toString(value) +
                        '}';
            }

            public Value[] value;

            public class Value
            {
                @Override
                public String toString() {
                    return "Value{" +
                            "version=" + version +
                            ", result=" + result +
                            '}';
                }

                public int version;


                public Result result;

                public class Result
                {
                    @Override
                    public String toString() {
                        return "Result{" +
                                "vod_h265=" + vod_h265 +
                                ", vod_h264_jisu_2k=" + vod_h264_jisu_2k +
                                ", vod_h264_4k_plus=" + vod_h264_4k_plus +
                                ", other='" + other + '\'' +
                                '}';
                    }

                    public int vod_h265;
                    public int vod_h264_jisu_2k;
                    public int vod_h264_4k_plus;
                    public String other;
                }

            }
        }

        public PlayerConfig(boolean ijkplayer, boolean multiplayer_switch, boolean earphone_no_cover_bg, boolean support_4k) {
            this.ijkplayer = ijkplayer;
            this.multiplayer_switch = multiplayer_switch;
            this.earphone_no_cover_bg = earphone_no_cover_bg;
            this.support_4k = support_4k;
        }
    }


}
