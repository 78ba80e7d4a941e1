/*
 * Groups constant strings and ints for the player layer into nested classes: one each for System,
 * Qiyi, QiyiCompat, LandeRel and NetVideo, plus a Common group. Most entries are tags, key names
 * or type strings with no behavior. The only logic is in Qiyi.QipuId, which classifies an id
 * string by its last two characters; one of its checks also consults a gray-config switch.
 */
package com.telledex.simpleplayer;

import android.text.TextUtils;

import com.telledex.utils.GrayConfigUtils;

public class PlayerConstants {

    public static class System {
        public static final String PLAYER_TAG = "SystemPlayer";
    }

    // 奇艺点播
    public static class Qiyi {
        public static final String PLAYER_TAG = "QiyiPlayerAdapter";

        public static class InitParams {
            public static final String SRC_PLATFORM_CODE = "src_platform_code";

            public static final String DEFINITION = "qiyi_definition";
            public static final String AUDIO_TRACK = "qiyi_start_audio_track";
            public static final String SKIP_OP_ED = "qiyi_skip_op_ed"; // int
            public static final String VIDEO_SPEED = "qiyi_video_speed"; // int
            public static final String AUDIO_TYPE = "qiyi_audio_type"; // int
            public static final String AUDIO_CH_TYPE = "qiyi_audio_ch_type"; // int
            public static final String AUDIO_LANG = "qiyi_audio_lang"; // int
        }

        public final class AudioType {
            public final static int NORMAL = 0;
            public final static int DOLBY = 1;
            public final static int MUTIPLE = 2;
        }

        /**
         * These are bit masks over one int audio id: LANG is the low 12 bits, TYPE is bits 16-19
         * and CHANNEL is bits 20-23. TrackData.qiyiAudioLang, qiyiAudioType and qiyiAudioChannel
         * apply the same masks and shift down by 16 and 20. For example, 0x00210005 gives LANG 5,
         * TYPE 1 and CHANNEL 2.
         */
        public final class AudioIdMark {
            public final static int LANG = 0x00000FFF;
            public final static int TYPE = 0x000F0000;
            public final static int CHANNEL = 0x00F00000;
        }

        public static class CodecType {
            public static final int SOFTWARE = 0;
            public static final int SYSTEMPLAYER = 1;
            public static final int ACC_BY_SDK = 2;
            public static final int ACC_BY_STAGEFRIGHT = 3;
            public static final int ACC_BY_MEDIACODEC = 4;
            public static final int ACC_BY_MEDIACODECEGL = 5;
            public static final int ONLINE_SYSTEMPLAYER = 6;
        }

        /**
         * These are two-character suffix codes. The checks below compare only the end of an id
         * string, so any id ending in these characters matches, whatever comes before them.
         */
        public static class QipuId {
            public static final String EPISODE = "00";
            public static final String ALBUM = "01";
            public static final String COLLECTION = "02";
            public static final String MULTIPUBLISH_EPISODE = "07";
            public static final String MULTIPUBLISH_ALBUM = "08";
            public static final String UGC_EPISODE = "09";
            public static final String UGC_COLLECTION = "16";
            public static final String LIVE_CHANNEL = "22";
            public static final String LIVE_EPISODE = "23";

            /**
             * Null or empty input returns false. Suffixes 00, 01, 07, 08, 09, 22 and 23 are
             * accepted outright, and 02 is accepted only while the TVGUOVRS gray config is on.
             * Every other suffix, including UGC_COLLECTION's 16, returns false; for example,
             * "9001" is legal and "9016" is not.
             */
            public static final boolean isLegal(String qipuId) {
                if (!TextUtils.isEmpty(qipuId)) {
                    if (qipuId.endsWith(EPISODE)
                            || qipuId.endsWith(ALBUM)
                            || qipuId.endsWith(MULTIPUBLISH_ALBUM)
                            || qipuId.endsWith(MULTIPUBLISH_EPISODE)
                            || qipuId.endsWith(UGC_EPISODE)
                            || qipuId.endsWith(LIVE_CHANNEL)
                            || qipuId.endsWith(LIVE_EPISODE)) {
                        return true;
                    }
                    // The gray config is read only after no other suffix has matched, so ids with
                    // the other legal suffixes never consult it.
                    if (qipuId.endsWith(COLLECTION) && GrayConfigUtils.getGrayConfig(GrayConfigUtils.GrayType.TVGUOVRS)) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * True only for the ALBUM and MULTIPUBLISH_ALBUM suffixes, so every id that passes
             * here also passes isLegal; null or empty gives false.
             */
            public static final boolean isMultiId(String qipuId) {
                return !TextUtils.isEmpty(qipuId) && (qipuId.endsWith(ALBUM) || qipuId.endsWith(MULTIPUBLISH_ALBUM));
            }
        }

        /**
         * Holds strings for building or matching this backend's media entries: a URI scheme and
         * host, a MIME-style type, play-type codes kept as strings, and query parameter names.
         */
        public static class Media {
            public static final String SCHEME_PUMA = "puma";
            public static final String TYPE_VIDEO_PUMA = "video/puma";
            public static final String HOST_IQIYI = "iqiyi";

            public static final String PLAY_TYPE_IQIYI = "1";
            public static final String PLAY_TYPE_LIVE = "5";
            public static final String PLAY_TYPE_LOCAL = "6";
            public static final String PLAY_TYPE_PAN_QSV = "9";

            public static final String QUERY_PLAY_TYPE = "type";
            public static final String QUERY_TVID = "tvid";
            public static final String QUERY_VID = "vid";
            public static final String QUERY_IS_CHARGE = "is_charge";
            public static final String QUERY_AID = "aid";
            public static final String QUERY_PATH = "path";

        }

        public static class Local {
            public static final String MAINLAND = "MAINLAND";
            public static final String TAIWAN = "TAIWAN";
        }
    }

    public static class QiyiCompat {
        public static final String PLAYER_TAG = "QiyiCompatPlayer";
    }

    public static class LandeRel {
        public static final String PLAYER_TAG = "LandeRelPlayer";
    }

    /**
     * Constants shared across backends. The RETRY_TYPE_ entries are the three string values
     * defined next to EXTRA_RETRY_TYPE, and the other entries are key names.
     */
    public static class Common {
        public static class Media {
            public static final String RETRY_TYPE_NONE = "none";
            public static final String RETRY_TYPE_PREPARE = "prepare";
            public static final String RETRY_TYPE_ALL = "all";
            public static final String EXTRA_RETRY_TYPE = "retry_type";
            public static final String EXTRA_HEADERS = "headers";
            public static final String EXTRA_PROVIDER = "provider";
            public static final String EXTRA_KEY = "key";
            public static final String EXTRA_VIDEO_TRACKS = "videoTracks";
            public static final String EXTRA_START_TRACK_ID = "start_track_id";
            public static final String EXTRA_TRACK_ID = "track_id";
            public static final String EXTRA_START_TIMEOUT = "start_timeout";
            public static final String EXTRA_ENABLE_QLS_ACCE = "enable_qls_acce";
            public static final String EXTRA_FIXED_AREA = "fixed_area";

        }
    }

    /**
     * Each type string follows one video/landerel.net.<name> pattern. The EXTRA_ entries are key
     * names, four of which share the wo_ prefix.
     */
    public static class NetVideo {
        public static final String PLAYER_TAG = "NetVideoPlayer";

        public static class Media {
            public static final String EXTRA_COOKIE = "cookie";
            public static final String EXTRA_BAIDUYUN_PATH = "baiduyun_path";
            public static final String EXTRA_UNICOM_PROGRAMD = "wo_programid";
            public static final String EXTRA_UNICOM_STARTTIME = "wo_starttime";
            public static final String EXTRA_UNICOM_ENDTIME = "wo_endtime";
            public static final String EXTRA_UNICOM_CID = "wo_cid";

            public static final String TYPE_VIDEO_BILIBILI = "video/landerel.net.bilibili"; // 哔哩哔哩
            public static final String TYPE_VIDEO_MGTV = "video/landerel.net.mgtv"; // 芒果tv
            public static final String TYPE_VIDEO_BAIDUYUN = "video/landerel.net.baiduyun"; // 百度云
            public static final String TYPE_VIDEO_ACFUN = "video/landerel.net.acfun"; // A站
            public static final String TYPE_VIDEO_HANJU = "video/landerel.net.hanjutv"; // 韩剧tv
            public static final String TYPE_VIDEO_PANDA = "video/landerel.net.pandatv"; // panda
            public static final String TYPE_VIDEO_WOVIDEO = "video/landerel.net.wovideo"; // 联通校讯通
            public static final String TYPE_VIDEO_WOLIVE = "video/landerel.net.wolive"; // 联通直播

        }
    }
}
