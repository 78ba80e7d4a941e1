/*
 * Builds the playback status reports for a media player and holds two payload objects on one
 * builder instance: a VideoCallbackInfo (videovalue) and a wider LandeRelCallbackInfo
 * (tvguovalue). A caller picks the set...State method for the current media kind, chains further
 * setters (each returns this), then calls getLandeRelCallbackInfo or getMobileCallbakInfo. Those
 * two calls refresh device-wide fields and return a new instance whose only payload is value.
 * Static fields are shared by every instance: earphone, promotion and VIP bonus data come from
 * static setters, and the available resolution and audio-track lists back isResAvailable and
 * isTracksAvailable. filterBitmapByState trims the feature bitmap using the landerel object's
 * player state and type, so the state setters must run before either getter.
 */
package com.telledex.multiscreen.qimo;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.miscservice.UserQuestHelper;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.superplayerui.video.ProviderNameConverter;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * One instance is used as a mutable builder that writes into both payload objects, while the
 * instances returned by the two getters carry only value plus the three constant string fields.
 */
public class QimoVideoCallbakInfo {
    /**
     * Player states written into play_state and player_state of both payload objects;
     * STATE_STOPPED is also the default for both fields in each payload class.
     */
    public final static int STATE_PLAYING = 1;

    public final static int STATE_PAUSED = 2;

    public final static int STATE_STOPPED = 3;

    public final static int STATE_TRANSITION = 5;

    public final static int STATE_BUYING = 6;

    public final static int STATE_ERROR = 7;

    /**
     * Media kinds written into player_type; filterBitmapByState keys its masking on TYPE_VIDEO,
     * TYPE_MIRROR and TYPE_MUSIC.
     */
    public final static int TYPE_VIDEO = 1;

    public final static int TYPE_MUSIC = 2;

    public final static int TYPE_PICTURE = 3;

    public final static int TYPE_MIRROR = 4;

    public final static int TYPE_WIFI_DISPLAY = 5;

    /**
     * Values for LandeRelCallbackInfo.landerel_state, chosen in getLandeRelCallbackInfo with wifi
     * display checked before network availability.
     */
    public final static int LANDEREL_STATE_IDLE = 0;

    public final static int LANDEREL_STATE_WIFIDISPLAY = 1;

    public final static int LANDEREL_STATE_NONET = 2;

    /**
     * Fixed instance fields, so every instance, including the ones returned by the getters,
     * carries these three strings next to value.
     */
    public final String type = "sync";

    public final String control = "play";

    public final String version = "reserved";
    //Dongle版本号
    private static final String VERSION = LandeRelFeatureUtils.getInstance().isDongle() ? SystemProperties
            .get("ro.product.firmware")
            : CommonUtil.getSoftwareVersion();

    /**
     * Read once when the class loads and copied into hardware_ver on each getLandeRelCallbackInfo
     * call.
     */
    private static final String HARDWARE_VERSION = String.valueOf(LandeRelFeatureUtils.getInstance().getHardwareVersion());

    /**
     * Set only on the instances returned by the two getters, where it points at the builder's
     * videovalue or tvguovalue object itself rather than a copy.
     */
    private CallbackInfo value;

    /**
     * Builder-side payload for getMobileCallbakInfo; it is created with the instance and replaced
     * only in returned instances, where it is null.
     */
    private VideoCallbackInfo videovalue = new VideoCallbackInfo();

    private LandeRelCallbackInfo tvguovalue = new LandeRelCallbackInfo();

    /**
     * Stored as "1" or "0" by setEarphoneState and copied into both payloads by the getters.
     */
    private static String earphone_state = "0";

    private static String earphone_ip = "";

    /**
     * Shared by all instances and created on demand by the VIP setters, which set it back to null
     * once isVipEmpty reports nothing left; getLandeRelCallbackInfo hands out this same object.
     */
    public static VipBonus vipBonus = null;

    private static String promotion_type = "";

    /**
     * Single-bit masks that filterBitmapByState clears from the feature bitmap, depending on
     * player state and type.
     */
    private final static long EARPHONE_BITMAP = 0x00000001L;

    private final static long AUDIOBYPASS_BITMAP = 0x00000002L;

    private final static long SPEEDUP_BITMAP = 0x00000004L;

    private final static long PIC_CAPTURE_BITMAP = 0x00000008L;

    private final static long STRETCH_BITMAP = 0x00000010L;

    /**
     * Replaced by setResList with the descending-order list that also becomes videovalue.res_list,
     * so both refer to the same list object.
     */
    private static List<String> availableResList = new ArrayList<String>();

    private static List<String> availableAudioTracks = new ArrayList<String>();

    /**
     * Picks the first usable label: the given title, then the provider name for source, then a
     * formatted loading message for resource types 0, 6, 7 or 8; any other type keeps the "none"
     * string. Example: empty title, a source with no provider name, type 6 gives
     * notify_display_title formatted with the airplay loading string.
     */
    private String getDisplayTitle(String title, String source, int resource_type) {
        String display_title = StringUtils.getString(R.string.notify_display_title_none);
        if (!TextUtils.isEmpty(title)) {
            display_title = title;
        } else if (!TextUtils.isEmpty(ProviderNameConverter.getProviderName(source))) {
            // The provider name is looked up a second time here rather than reused from the
            // condition.
            display_title = ProviderNameConverter.getProviderName(source);
        } else {
            switch (resource_type) {
                case 0:
                    display_title = StringUtils.getString(R.string.notify_display_title, StringUtils.getString(R.string.loading_prepare_source_dlna));
                    break;
                case 6:
                    display_title = StringUtils.getString(R.string.notify_display_title, StringUtils.getString(R.string.loading_prepare_source_airplay));
                    break;
                case 7:
                    display_title = StringUtils.getString(R.string.notify_display_title, StringUtils.getString(R.string.loading_prepare_source_iqiyi));
                    break;
                case 8:
                    display_title = StringUtils.getString(R.string.notify_display_title, StringUtils.getString(R.string.loading_prepare_source_net));
                    break;
                default:
                    break;
            }
        }
        return display_title;
    }

    /**
     * Returns this for chaining. Type 7 success sets ids, res and title on both objects and gives
     * the mobile side the real play_state. For other sources, outside the first branch, the mobile
     * side gets only player_state and type, and play_state stays stopped.
     */
    public QimoVideoCallbakInfo setVideoInfoAndState(MediaInfo mediaInfo, int palyer_state) {
        // Video details are filled only for a video-type MediaInfo (mediaType 0) that is not
        // stopped. Anything else reports stopped on the mobile side, while the landerel side keeps
        // the real player state. Title, ids and res from an earlier call are not cleared here, so
        // they stay in both objects.
        if (mediaInfo == null || mediaInfo.mediaType != 0 || palyer_state == STATE_STOPPED) {//鉴于media没有实时更新导致播放完video后在未有新的video前获取到video的信息
            // The mobile play_state is forced to stopped, but player_state keeps the incoming
            // value, so a caller can still tell an error or buying state apart.
            videovalue.play_state = STATE_STOPPED;
            videovalue.player_state = palyer_state;
            videovalue.player_type = TYPE_VIDEO;

            tvguovalue.play_state = palyer_state;
            tvguovalue.player_state = palyer_state;
            tvguovalue.player_type = TYPE_VIDEO;

        } else if (palyer_state == STATE_ERROR) {
            //qimo 协议规定error 清楚title and tvid
            videovalue.play_state = STATE_STOPPED;

            // Type 7 items carry their details in qiyiInfo, and the source falls back to "iqiyi".
            // All other types are read from videoInfo. On error the ids, title, res and url are
            // still written on the landerel side.
            if (mediaInfo.resourceType == 7) {
                videovalue.player_type = TYPE_VIDEO;
                videovalue.player_state = palyer_state;
                
                tvguovalue.video_id = mediaInfo.qiyiInfo.tvId;
                tvguovalue.channel_id = mediaInfo.qiyiInfo.cid;
                // The string is "true" only when previewMode equals 1; any other value gives
                // "false".
                tvguovalue.vip_purchase = String.valueOf(mediaInfo.qiyiInfo.previewMode == 1 ? true : false);
                tvguovalue.res = String.valueOf(mediaInfo.qiyiInfo.res);
                tvguovalue.title = getDisplayTitle(mediaInfo.qiyiInfo.name, "iqiyi", mediaInfo.resourceType);
                tvguovalue.web_url = mediaInfo.qiyiInfo.webUrl;
                tvguovalue.source = TextUtils.isEmpty(mediaInfo.qiyiInfo.source) ? "iqiyi" : mediaInfo.qiyiInfo.source;

                tvguovalue.player_type = TYPE_VIDEO;
                tvguovalue.play_state = palyer_state;
                tvguovalue.player_state = palyer_state;

                // Empty or null cache ids become null, so cache_video_id never holds an empty
                // string.
                tvguovalue.cache_video_id = TextUtils.isEmpty(mediaInfo.qiyiInfo.cacheId) ? null
                        : mediaInfo.qiyiInfo.cacheId;
            } else {
                videovalue.player_type = TYPE_VIDEO;
                videovalue.player_state = palyer_state;

                //landerel 协议规定，error的时候title，tvid，vip不清楚
                tvguovalue.title = getDisplayTitle(mediaInfo.videoInfo.name, mediaInfo.videoInfo.source, mediaInfo.resourceType);
                tvguovalue.video_id = mediaInfo.videoInfo.tvId;
                tvguovalue.source = mediaInfo.videoInfo.source;
                tvguovalue.res = mediaInfo.videoInfo.res;
                tvguovalue.web_url = mediaInfo.videoInfo.webUrl;

                tvguovalue.player_type = TYPE_VIDEO;
                tvguovalue.play_state = palyer_state;
                tvguovalue.player_state = palyer_state;

                tvguovalue.cache_video_id = TextUtils.isEmpty(mediaInfo.videoInfo.cacheId) ? null
                        : mediaInfo.videoInfo.cacheId;
            }

        } else {
            // Only this branch copies album and video ids onto the mobile object, and only here
            // does the mobile play_state follow the incoming state.
            if (mediaInfo.resourceType == 7) {//iqiyi
                videovalue.album_id = mediaInfo.qiyiInfo.albumId;
                videovalue.video_id = mediaInfo.qiyiInfo.tvId;
                tvguovalue.album_id = mediaInfo.qiyiInfo.albumId;
                tvguovalue.video_id = mediaInfo.qiyiInfo.tvId;
                tvguovalue.channel_id = mediaInfo.qiyiInfo.cid;

                // Outside evaluation mode the res code passes through HVCToNormal first, matching
                // the normalization that setResList applies, so res and res_list use the same
                // form.
                videovalue.res = String.valueOf(SharePrefereceUtil.getInstance().isEvaluationMode() ? mediaInfo.qiyiInfo.res : VideoDefinition
                        .HVCToNormal(mediaInfo.qiyiInfo.res));
                videovalue.vip_purchase = String.valueOf(mediaInfo.qiyiInfo.previewMode == 1);
                videovalue.boss = mediaInfo.qiyiInfo.boss;
                videovalue.ctype = mediaInfo.qiyiInfo.ctype;
                videovalue.title = mediaInfo.qiyiInfo.name;
                // tip_type is sent only for previewTipType 0 to 3; any other value, including
                // negatives, leaves it null.
                tvguovalue.tip_type = (mediaInfo.qiyiInfo.previewTipType >= 0 && mediaInfo.qiyiInfo.previewTipType <= 3) ? String
                        .valueOf(mediaInfo.qiyiInfo.previewTipType) : null;

                tvguovalue.vip_purchase = String.valueOf(mediaInfo.qiyiInfo.previewMode == 1 ? true : false);
                tvguovalue.res = String.valueOf(SharePrefereceUtil.getInstance().isEvaluationMode() ? mediaInfo.qiyiInfo.res : VideoDefinition
                        .HVCToNormal(mediaInfo.qiyiInfo.res));
                tvguovalue.title = getDisplayTitle(mediaInfo.qiyiInfo.name, "iqiyi", mediaInfo.resourceType);
                // An empty or null source from qiyiInfo falls back to "iqiyi", the same source
                // string passed to getDisplayTitle above.
                tvguovalue.source = TextUtils.isEmpty(mediaInfo.qiyiInfo.source) ? "iqiyi" : mediaInfo.qiyiInfo.source;
                tvguovalue.player_type = TYPE_VIDEO;
                tvguovalue.web_url = mediaInfo.qiyiInfo.webUrl;

                videovalue.play_state = palyer_state;
                videovalue.player_type = TYPE_VIDEO;
                videovalue.player_state = palyer_state;

                tvguovalue.play_state = palyer_state;
                tvguovalue.player_state = palyer_state;

                tvguovalue.cache_video_id = TextUtils.isEmpty(mediaInfo.qiyiInfo.cacheId) ? null
                        : mediaInfo.qiyiInfo.cacheId;
            } else {
                // Non-type-7 items read title, id, source and url from videoInfo, but res prefers
                // qiyiInfo when it is present.
                tvguovalue.title = getDisplayTitle(mediaInfo.videoInfo.name, mediaInfo.videoInfo.source, mediaInfo.resourceType);
                tvguovalue.video_id = mediaInfo.videoInfo.tvId;
                tvguovalue.source = mediaInfo.videoInfo.source;
                // When qiyiInfo exists, its res goes through the same evaluation-mode choice as
                // the type 7 branch; without it, videoInfo.res is used as it stands.
                if (mediaInfo.qiyiInfo != null) {
                    tvguovalue.res = String.valueOf(SharePrefereceUtil.getInstance().isEvaluationMode() ? mediaInfo.qiyiInfo.res : VideoDefinition
                            .HVCToNormal(mediaInfo.qiyiInfo.res));
                } else {
                    tvguovalue.res = mediaInfo.videoInfo.res;
                }

                tvguovalue.player_type = TYPE_VIDEO;
                tvguovalue.web_url = mediaInfo.videoInfo.webUrl;

                videovalue.player_type = TYPE_VIDEO;
                videovalue.player_state = palyer_state;

                // Because play_state is stopped here, later setKey and setCollectionId calls leave
                // the mobile key and collection id untouched for these sources.
                videovalue.play_state = STATE_STOPPED;

                tvguovalue.play_state = palyer_state;
                tvguovalue.player_state = palyer_state;

                tvguovalue.cache_video_id = TextUtils.isEmpty(mediaInfo.videoInfo.cacheId) ? null
                        : mediaInfo.videoInfo.cacheId;
            }
        }
        return this;
    }

    /**
     * Both sides report play_state stopped for music whatever the incoming state; only
     * player_state carries it. With a null mediaInfo, title and source keep the values from
     * earlier calls.
     */
    public QimoVideoCallbakInfo setMusicInfoAndState(MediaInfo mediaInfo, int palyer_state) {
        if (mediaInfo == null) {
            videovalue.play_state = STATE_STOPPED;
            videovalue.player_state = palyer_state;
            videovalue.player_type = TYPE_MUSIC;

            tvguovalue.play_state = STATE_STOPPED;
            tvguovalue.player_state = palyer_state;
            tvguovalue.player_type = TYPE_MUSIC;
        } else {
            videovalue.player_type = TYPE_MUSIC;
            videovalue.player_state = palyer_state;

            tvguovalue.title = mediaInfo.musicInfo.name;
            tvguovalue.player_type = TYPE_MUSIC;
            tvguovalue.player_state = palyer_state;
            tvguovalue.source = mediaInfo.musicInfo.source;

            tvguovalue.play_state = STATE_STOPPED;
            videovalue.play_state = STATE_STOPPED;

        }
        return this;
    }

    /**
     * Picture state follows the music pattern: play_state is stopped on both sides, and the source
     * becomes "" when no picture info is attached.
     */
    public QimoVideoCallbakInfo setPictureInfoAndState(MediaInfo mediaInfo, int palyer_state) {
        if (mediaInfo == null) {
            videovalue.play_state = STATE_STOPPED;
            videovalue.player_state = palyer_state;
            videovalue.player_type = TYPE_PICTURE;

            tvguovalue.play_state = STATE_STOPPED;
            tvguovalue.player_state = palyer_state;
            tvguovalue.player_type = TYPE_PICTURE;
        } else {
            videovalue.player_type = TYPE_PICTURE;
            videovalue.player_state = palyer_state;

            tvguovalue.player_type = TYPE_PICTURE;
            tvguovalue.player_state = palyer_state;
            // An empty string is written rather than null, so the landerel source is always
            // replaced even without picture details.
            tvguovalue.source = mediaInfo.qimoPictureInfo != null ? mediaInfo.qimoPictureInfo.source : "";
            tvguovalue.play_state = STATE_STOPPED;
            videovalue.play_state = STATE_STOPPED;

        }
        return this;
    }

    /**
     * Mirroring sets only type and state; title, ids and res from earlier calls stay in both
     * objects.
     */
    public QimoVideoCallbakInfo setMirrorState(int palyer_state) {
        videovalue.player_type = TYPE_MIRROR;
        videovalue.player_state = palyer_state;

        tvguovalue.player_type = TYPE_MIRROR;
        tvguovalue.player_state = palyer_state;

        tvguovalue.play_state = STATE_STOPPED;
        videovalue.play_state = STATE_STOPPED;
        return this;
    }

    /**
     * Only the landerel object's player_type becomes TYPE_WIFI_DISPLAY; play_state on both sides
     * is stopped.
     */
    public QimoVideoCallbakInfo setWifiDisplayState(int palyer_state) {
        videovalue.player_state = palyer_state;
        videovalue.play_state = STATE_STOPPED;

        tvguovalue.player_type = TYPE_WIFI_DISPLAY;
        tvguovalue.player_state = palyer_state;

        tvguovalue.play_state = STATE_STOPPED;
        videovalue.play_state = STATE_STOPPED;
        return this;
    }

    /**
     * Normalizes, removes duplicates, sorts, and stores the result. Landerel gets the sorted
     * order, while the mobile side and availableResList get the reversed order. A null or empty
     * array clears both payload lists to null and resets the available list to empty.
     */
    public QimoVideoCallbakInfo setResList(int[] res_list) {
        if (res_list != null && res_list.length > 0) {
            List<String> list = new ArrayList<String>();
            HashSet<String> set = new HashSet<String>();
            // Outside evaluation mode, HVC codes are mapped to their normal codes before entering
            // the set, so an HVC code and its normal code collapse into one entry.
            for (int arr : res_list) {
                if (VideoDefinition.isQiyiHVC(arr) && !SharePrefereceUtil.getInstance().isEvaluationMode()) {
                    set.add(String.valueOf(VideoDefinition.HVCToNormal(arr)));
                } else {
                    set.add(String.valueOf(arr));
                }
            }
            // The HashSet has no defined order, so the sort below alone fixes the sequence.
            list.addAll(set);
            // Only the first argument's kind picks the rule: custom clarity, then qiyi order (both
            // negated), else plain numeric order. Example: for "5" and "3", if neither is custom
            // or qiyi, the result is 5 - 3 = 2, so "3" sorts first.
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String t1, String t2) {
                    int arr1 = Integer.valueOf(t1).intValue();
                    int arr2 = Integer.valueOf(t2).intValue();
                    if (VideoDefinition.isCustom(arr1)) {
                        return -VideoDefinition.compareCustomClarity(arr1, arr2);
                    }

                    if (VideoDefinition.isQiyi(arr1)) {
                        return -VideoDefinition.compareQiyiResOrder(arr1, arr2);
                    }

                    return arr1 - arr2;
                }
            });

            // The landerel list is copied before the reverse below, so it keeps the sorted order
            // while list itself is reversed.
            tvguovalue.res_list = new ArrayList<String>(list);

            // Example: sorted ["3", "5"] gives landerel ["3", "5"] and the mobile list ["5", "3"].
            Collections.reverse(list);
            videovalue.res_list = list;
            setAvailableResList(list);
        } else {
            // The available list is reset to a new empty list, not null, so isResAvailable can
            // still call contains on it.
            videovalue.res_list = null;
            tvguovalue.res_list = null;
            setAvailableResList(new ArrayList<String>());
        }

        return this;
    }

    /**
     * Each side gets its own copy of the array contents, so later changes to one list do not
     * affect the other. A null array becomes an empty list, which keeps setAvailableAudioTracks
     * supplied with a non-null list.
     */
    public QimoVideoCallbakInfo setAudioTrackList(String[] audio_list) {
        if (audio_list == null) {
            tvguovalue.audiotrack_list = new ArrayList<String>();
            videovalue.audiotrack_list = new ArrayList<String>();
        } else {
            tvguovalue.audiotrack_list = new ArrayList<String>(Arrays.asList(audio_list));
            videovalue.audiotrack_list = new ArrayList<String>(Arrays.asList(audio_list));
        }
        // Available tracks are rebuilt from the landerel copy every time, so a null array also
        // empties the available-track list.
        setAvailableAudioTracks(tvguovalue.audiotrack_list);
        return this;
    }

    public QimoVideoCallbakInfo setAudioTrack(String audio) {
        tvguovalue.audiotrack = audio;
        videovalue.audiotrack = audio;
        return this;
    }

    /**
     * A non-null list is stored by reference, so later changes the caller makes to it show up in
     * the landerel report.
     */
    public QimoVideoCallbakInfo setSubtitleList(List<String> subtitle) {
        if (subtitle == null) {
            tvguovalue.subtitle_list = new ArrayList<String>();
        } else {
            tvguovalue.subtitle_list = subtitle;
        }
        return this;
    }

    public QimoVideoCallbakInfo setSubtitle(String subtitle) {
        tvguovalue.subtitle = subtitle;
        return this;
    }

    public QimoVideoCallbakInfo setDolbyState(int dolbyState) {
        tvguovalue.dolby_state = dolbyState;
        return this;
    }

    /**
     * Both payloads start with session "-1" until this is called.
     */
    public QimoVideoCallbakInfo setSession(String session) {
        videovalue.session = session;
        tvguovalue.session = session;
        return this;
    }

    public QimoVideoCallbakInfo setNextTitle(String title) {
        tvguovalue.title_next = title;
        return this;
    }

    public QimoVideoCallbakInfo setPreviousTitle(String title) {
        tvguovalue.title_previous = title;
        return this;
    }

    public QimoVideoCallbakInfo setNextTvid(String video_id) {
        tvguovalue.video_id_next = video_id;
        return this;
    }

    /**
     * Duration and position are written to both payloads unchanged; no range check is applied.
     */
    public QimoVideoCallbakInfo setDuration(int length) {
        videovalue.play_duration = length;
        tvguovalue.play_duration = length;
        return this;
    }

    public QimoVideoCallbakInfo setPosition(int position) {
        videovalue.play_position = position;
        tvguovalue.play_position = position;
        return this;
    }

    private QimoVideoCallbakInfo setVer(String ver) {
        tvguovalue.dongle_ver = ver;
        return this;
    }

    /**
     * The volume index is read separately for each side, and both getters read it again anyway.
     */
    private QimoVideoCallbakInfo setVol() {
        tvguovalue.volume = CommonUtil.getVolumeIndex();
        videovalue.volume = CommonUtil.getVolumeIndex();
        return this;
    }

    /**
     * getLandeRelCallbackInfo reads the SSID again, so this value lasts only until that call.
     */
    public QimoVideoCallbakInfo setSSID() {
        tvguovalue.ssid = NetProfile.getSSID();
        return this;
    }

    /**
     * The landerel side always takes the key. The mobile side takes it only while its play_state is
     * not stopped.
     */
    public QimoVideoCallbakInfo setKey(String key) {
        tvguovalue.key = key;
        if (videovalue.play_state != STATE_STOPPED)
            videovalue.key = key;
        return this;
    }

    /**
     * An empty or null collection id leaves the previous value, and each side accepts a new one
     * only while its play_state is not stopped. On the mobile side that holds only after the type
     * 7 branch of setVideoInfoAndState or after setVideoValueAndState.
     */
    public QimoVideoCallbakInfo setCollectionId(String collection_id) {
        if (videovalue.play_state != STATE_STOPPED) {
            if (!TextUtils.isEmpty(collection_id)) {
                videovalue.collection_id = collection_id;
            }
        }
        if (tvguovalue.play_state != STATE_STOPPED) {
            if (!TextUtils.isEmpty(collection_id)) {
                tvguovalue.collection_id = collection_id;
            }
        }
        return this;
    }

    public QimoVideoCallbakInfo setDanmakuSatet(int danmakuState) {
        tvguovalue.danmaku_state = danmakuState;
        videovalue.danmaku_state = danmakuState;
        return this;
    }

    /**
     * Written only to the mobile payload.
     */
    public QimoVideoCallbakInfo setOfflineState(String offlineState) {
        videovalue.offline_state = offlineState;
        return this;
    }

    public QimoVideoCallbakInfo setPlayerRate(float rate) {
        videovalue.player_rate = rate;
        tvguovalue.player_rate = rate;
        return this;
    }

    public QimoVideoCallbakInfo setStretchMode(int stretch) {
        tvguovalue.stretch_mode = stretch;
        return this;
    }

    public QimoVideoCallbakInfo setPlayMode(int playMode) {
        tvguovalue.play_mode = playMode;
        return this;
    }

    /**
     * A null taInfo leaves the earlier ta and ta_list unchanged. getLandeRelCallbackInfo clears
     * both for buying, error and stopped states.
     */
    public QimoVideoCallbakInfo setTaInfo(SimplePlayer.TaInfo taInfo) {
        if (taInfo != null) {
            tvguovalue.ta = taInfo.taID;
            tvguovalue.ta_list = taInfo.taList;
        }
        return this;
    }

    /**
     * Both getters overwrite feature_bitmap with the filtered bitmap from MediaCenterStateMachine,
     * so a value set here does not survive into their output.
     */
    public QimoVideoCallbakInfo setFeatureBitMap(String featureBitmap) {
        videovalue.feature_bitmap = featureBitmap;
        tvguovalue.feature_bitmap = featureBitmap;
        return this;
    }

    /**
     * getLandeRelCallbackInfo replaces hdmi_state with the HDMI output from LandeRelFeatureUtils.
     */
    public QimoVideoCallbakInfo setHDMIInStateBitmap(String bitmap) {
        tvguovalue.hdmi_state = bitmap;
        return this;
    }

    /**
     * Zero or negative counts are sent as null rather than "0". getLandeRelCallbackInfo applies
     * the same rule to the state machine's count and overwrites this field.
     */
    public QimoVideoCallbakInfo setRemainEpisode(int remainEpisode) {
        if (remainEpisode <= 0) {
            tvguovalue.remain_episode = null;
        } else {
            tvguovalue.remain_episode = String.valueOf(remainEpisode);
        }
        return this;
    }

    /**
     * getLandeRelCallbackInfo replaces activity with the result of
     * UserQuestHelper.notifyActivityQimo.
     */
    public QimoVideoCallbakInfo setActivityInfo(JsonElement activityInfo) {
        tvguovalue.activity = activityInfo;
        return this;
    }

    /**
     * The static earphone fields are shared by every builder and are copied into both payloads
     * only when a getter runs.
     */
    public static void setEarphoneState(boolean in) {
        earphone_state = in ? "1" : "0";
    }

    public static void setEarphoneIP(String ip) {
        earphone_ip = ip;
    }

    public static void setPromotionType(String type) {
        promotion_type = type;
    }

    /**
     * A non-empty highlight creates vipBonus if needed. An empty one clears only highlight and
     * drops the whole object when nothing else remains.
     */
    public static void setVipHighlight(String highlight) {
        if (!StringUtils.isEmpty(highlight)) {
            if (vipBonus == null) {
                vipBonus = new VipBonus();
            }
            vipBonus.highlight = highlight;
        } else {
            if (vipBonus != null) {
                vipBonus.highlight = null;
                if (vipBonus.isVipEmpty()) {
                    vipBonus = null;
                }
            }
        }
    }

    public static void setAdditionalVipDays(String additionalVipDays) {
        if (!StringUtils.isEmpty(additionalVipDays)) {
            if (vipBonus == null) {
                vipBonus = new VipBonus();
            }
            vipBonus.additional_vip_months = additionalVipDays;
        } else {
            if (vipBonus != null) {
                vipBonus.additional_vip_months = null;
                if (vipBonus.isVipEmpty()) {
                    vipBonus = null;
                }
            }
        }
    }

    /**
     * The values "101", "102" and "103" set receive_sport_months to "12" instead of
     * receive_vip_months. An empty value clears both fields.
     */
    public static void setVipDays(String vipDays) {
        if (!StringUtils.isEmpty(vipDays)) {
            if (vipBonus == null) {
                vipBonus = new VipBonus();
            }
            if ("101".equals(vipDays) || "102".equals(vipDays) || "103".equals(vipDays)) {
                vipBonus.receive_sport_months = "12";
            } else {
                vipBonus.receive_vip_months = vipDays;
            }
        } else {
            if (vipBonus != null) {
                vipBonus.receive_vip_months = null;
                vipBonus.receive_sport_months = null;
                if (vipBonus.isVipEmpty()) {
                    vipBonus = null;
                }
            }
        }
    }

    /**
     * Clearing the builtin months also clears highlight, unlike the other VIP setters.
     */
    public static void setBuiltinVipDays(String vipDays) {
        if (!StringUtils.isEmpty(vipDays)) {
            if (vipBonus == null) {
                vipBonus = new VipBonus();
            }
            vipBonus.builtin_vip_months = vipDays;
        } else {
            if (vipBonus != null) {
                vipBonus.builtin_vip_months = null;
                vipBonus.highlight = null;
                if (vipBonus.isVipEmpty()) {
                    vipBonus = null;
                }
            }
        }
    }

    /**
     * Fills both payloads from a QimoInfo.Value and always treats it as a video item. Unlike
     * setVideoInfoAndState, the mobile side gets the real play_state and also key and collection
     * id. vip_purchase is fixed to "false" on both sides.
     */
    public QimoVideoCallbakInfo setVideoValueAndState(QimoInfo.Value videoValue, int playerState) {
        videovalue.album_id = videoValue.aid;
        videovalue.video_id = videoValue.tvid;
        videovalue.res = videoValue.res;
        videovalue.title = videoValue.title;
        videovalue.channel_id = videoValue.channel_id;
        videovalue.play_state = playerState;
        videovalue.player_type = TYPE_VIDEO;
        videovalue.player_state = playerState;
        videovalue.program_id = videoValue.program_id;
        videovalue.vip_purchase = "false";
        videovalue.key = videoValue.key;
        videovalue.boss = videoValue.boss;
        videovalue.ctype = videoValue.ctype;
        videovalue.collection_id = videoValue.collection_id;

        // Resource type 7 is passed, so an empty title falls back to the provider name for "iqiyi"
        // or the iqiyi loading string.
        tvguovalue.title = getDisplayTitle(videoValue.title, "iqiyi", 7);
        tvguovalue.album_id = videoValue.aid;
        tvguovalue.video_id = videoValue.tvid;
        tvguovalue.channel_id = videoValue.channel_id;
        tvguovalue.vip_purchase = "false";
        tvguovalue.res = videoValue.res;


        tvguovalue.player_type = TYPE_VIDEO;
        tvguovalue.play_state = playerState;
        tvguovalue.player_state = playerState;
        tvguovalue.key = videoValue.key;
        tvguovalue.web_url = videoValue.weburl;
        tvguovalue.collection_id = videoValue.collection_id;

        // An empty source or "tvguoapp" is reported as "iqiyi"; any other source passes through.
        if (StringUtils.isEmpty(videoValue.source)
                || "tvguoapp".equals(videoValue.source)) {
            tvguovalue.source = "iqiyi";
        } else {
            tvguovalue.source = videoValue.source;
        }
        return this;
    }

    /**
     * Refreshes device-wide fields on the builder's tvguovalue, then trims fields by player_state.
     * The returned instance's value points at that same object. The trimming changes the builder
     * too, so after a stopped report res_list is null until setResList runs again.
     */
    public QimoVideoCallbakInfo getLandeRelCallbackInfo() {
        QimoVideoCallbakInfo callbackInfo = new QimoVideoCallbakInfo();
        tvguovalue.dongle_ver = VERSION;
        tvguovalue.hardware_ver = HARDWARE_VERSION;
        // Keeps at most the last 11 characters. Example: a 14-character value "ABCDEFGHIJKLMN"
        // becomes "DEFGHIJKLMN"; shorter values and null pass through unchanged.
        String bb = SystemProperties.get("sys.version.baseband", null);
        if (bb != null && bb.length() > 11) {
            bb = bb.substring(bb.length() - 11);
        }
        tvguovalue.baseband_ver = bb;
        tvguovalue.volume = CommonUtil.getVolumeIndex();
        tvguovalue.ssid = NetProfile.getSSID();
        tvguovalue.earphone_state = earphone_state;
        tvguovalue.earphone_ip = earphone_ip;
        tvguovalue.vip_bonus = vipBonus;
        tvguovalue.promotion_type = promotion_type;
        // The filter reads tvguovalue.player_state and player_type, so the state setter for the
        // current media must run before this call.
        tvguovalue.feature_bitmap = filterBitmapByState(MediaCenterStateMachine.getInstance()
                .getCurFeatureBitmap());
        tvguovalue.plugin_bitmap = String.valueOf(LandeRelFeatureUtils.getInstance().getPluginBitmap());
        tvguovalue.hdmi_state = String.valueOf(LandeRelFeatureUtils.getInstance().getHDMIOutput());
        tvguovalue.activity = UserQuestHelper.instance().notifyActivityQimo();

        // The SIM state is reported as "1" when RK4GUtils reports active, otherwise "0".
        tvguovalue.mobile_sim_state = RK4GUtils.isActive() ? "1" : "0";
        // Hotel mode overrides the operation mode and reports "3"; otherwise the operation mode
        // integer is sent as a string.
        tvguovalue.network_type = MediaCenterStateMachine.getInstance()
                .isSpecialModeOn(MediaCenterStateMachine.SpecialMode.HOTELMODE) ? "3"
                : Integer.toString(RK4GUtils.getOperationMode());
        tvguovalue.remain_episode = MediaCenterStateMachine.getInstance().getRemainEpisode() > 0 ? String
                .valueOf(MediaCenterStateMachine.getInstance().getRemainEpisode())
                : null;
        // Wifi display wins over the network check, so a device in wifi display mode without a
        // network reports LANDEREL_STATE_WIFIDISPLAY, not LANDEREL_STATE_NONET.
        tvguovalue.landerel_state = WifiDisplayHelper.isInWiFiDisplayMode() ? LANDEREL_STATE_WIFIDISPLAY
                : (NetProfile.isAvaliable() ? LANDEREL_STATE_IDLE : LANDEREL_STATE_NONET);

        // e1 falls back to "-1" when the sound effect property is unset.
        tvguovalue.e1 = SystemProperties.get("persist.sys.soundeffect.id", "-1");
        tvguovalue.e2 = LandeRelFeatureUtils.getInstance().getSupportedSoundEffect();

        // Buying and stopped clear resolution data, and all three states clear ta and set
        // danmaku_state back to 4. Buying and error also drop the next and previous titles, while
        // stopped keeps them. Playing, paused and transition leave everything as set.
        switch (tvguovalue.player_state) {
            case QimoVideoCallbakInfo.STATE_BUYING:
                tvguovalue.res_list = null;
                tvguovalue.res = "";
                tvguovalue.danmaku_state = 4;
                tvguovalue.ta_list = null;
                tvguovalue.ta = null;
                tvguovalue.title_next = null;
                tvguovalue.title_previous = null;
                break;
            case QimoVideoCallbakInfo.STATE_ERROR:
                tvguovalue.danmaku_state = 4;
                tvguovalue.ta_list = null;
                tvguovalue.ta = null;
                tvguovalue.title_next = null;
                tvguovalue.title_previous = null;
                break;
            case QimoVideoCallbakInfo.STATE_STOPPED:
                tvguovalue.res_list = null;
                tvguovalue.res = "";
                tvguovalue.danmaku_state = 4;
                tvguovalue.ta_list = null;
                tvguovalue.ta = null;
                break;
        }
        // The builder's other payload fields are cleared on the returned instance, so it exposes
        // only value.
        callbackInfo.value = tvguovalue;
        callbackInfo.videovalue = null;
        callbackInfo.tvguovalue = null;
        return callbackInfo;
    }

    /**
     * Refreshes only version, volume, earphone data and the feature bitmap before handing out
     * videovalue. Other device fields stay landerel-only.
     */
    public QimoVideoCallbakInfo getMobileCallbakInfo() {
        QimoVideoCallbakInfo callbackInfo = new QimoVideoCallbakInfo();
        videovalue.dongle_ver = VERSION;
        videovalue.volume = CommonUtil.getVolumeIndex();
        videovalue.earphone_state = earphone_state;
        videovalue.earphone_ip = earphone_ip;
        // The filter uses the landerel object's state and type, not videovalue's, whose play_state
        // is often stopped while tvguovalue reports playing.
        videovalue.feature_bitmap = filterBitmapByState(MediaCenterStateMachine.getInstance()
                .getCurFeatureBitmap());
        callbackInfo.value = videovalue;
        callbackInfo.tvguovalue = null;
        callbackInfo.videovalue = null;
        return callbackInfo;
    }

    /**
     * These getters read tvguovalue. On an instance returned by getLandeRelCallbackInfo or
     * getMobileCallbakInfo that field is null, so call them only on the builder instance.
     */
    public int getPlayerType() {
        return tvguovalue.player_type;
    }

    public int getPlayerState() {
        return tvguovalue.player_state;
    }

    public float getPlayerRate() {
        return tvguovalue.player_rate;
    }

    /**
     * Non-dongle devices always get "0". Example on a dongle: bitmap 31 with state paused and type
     * music clears the earphone bit (30), then the video-only bits 2, 4 and 16, which gives "8". A
     * stopped video gives 31 with bits 2, 4 and 16 cleared, which is "9".
     */
    private String filterBitmapByState(long bitmap) {
        String ret = "0";
        if (!LandeRelFeatureUtils.getInstance().isDongle()) {
            return ret;
        }

        // Outside playing and paused, the speed-up, audio-bypass and stretch bits are removed,
        // while the earphone bit is kept.
        if (tvguovalue.player_state != STATE_PLAYING && tvguovalue.player_state != STATE_PAUSED) {
            bitmap &= ~SPEEDUP_BITMAP;
            bitmap &= ~AUDIOBYPASS_BITMAP;
            bitmap &= ~STRETCH_BITMAP;
        } else {
            // While playing or paused, mirror and music drop the earphone bit.
            if (tvguovalue.player_type == TYPE_MIRROR || tvguovalue.player_type == TYPE_MUSIC) {
                bitmap &= ~EARPHONE_BITMAP;
            }
        }
        /*只有视频的时候才能显示*/
        if (tvguovalue.player_type != TYPE_VIDEO) {
            bitmap &= ~SPEEDUP_BITMAP;
            bitmap &= ~AUDIOBYPASS_BITMAP;
            bitmap &= ~STRETCH_BITMAP;
        }
        // The result is the decimal string of the remaining bits.
        ret = String.valueOf(bitmap);
        return ret;
    }

    /**
     * Empty common base type, so value can hold either payload class.
     */
    public static class CallbackInfo {
    }

    /**
     * Fields are public and copied straight from the setters; the defaults below apply until a
     * setter or getter overwrites them.
     */
    public static class VideoCallbackInfo extends CallbackInfo {
        public int player_type;

        public String session = "-1";

        public String video_id;

        public String channel_id;

        public String program_id;

        public String album_id;

        public String res;

        public int play_position;

        public int play_duration;

        /**
         * Both state fields start stopped, so a fresh builder reports stopped until a state setter
         * runs.
         */
        public int play_state = STATE_STOPPED;

        public int player_state = STATE_STOPPED;

        public String title;

        public String boss;

        public String ctype;

        public String vip_purchase;

        public String key;

        public List<String> res_list;

        public String audiotrack;

        public List<String> audiotrack_list;

        public int volume;

        public String collection_id;

        public String offline_state;

        public String earphone_state;

        public String earphone_ip;

        public String dongle_ver;

        /**
         * Default rate 1.0f applies until setPlayerRate is called.
         */
        public float player_rate = 1.0f;

        public String feature_bitmap = "";

        /**
         * Starts at 4, the same value getLandeRelCallbackInfo writes back for buying, error and
         * stopped states.
         */
        public int danmaku_state = 4;

    }

    /**
     * Landerel payload: most device-wide fields are filled by getLandeRelCallbackInfo rather than
     * by the chained setters.
     */
    public static class LandeRelCallbackInfo extends CallbackInfo {

        public String title;

        public String video_id;

        public String channel_id;

        public String res;

        public String title_next;

        public String title_previous;

        public String video_id_next;

        public int play_position;

        public int play_duration;

        public int play_state = STATE_STOPPED;

        public int player_state = STATE_STOPPED;

        public String vip_purchase;

        public String key;

        public String collection_id;

        public String subtitle;

        public List<String> subtitle_list;

        public String audiotrack;

        public List<String> audiotrack_list;

        public String source;

        public int volume;

        public List<String> res_list;

        public String session = "-1";

        public String album_id;

        public int player_type;

        public int danmaku_state = 4;

        public String tip_type;

        public String ta;

        public List<String> ta_list;

        public String web_url = "";

        public String promotion_type = "";

        public VipBonus vip_bonus;

        public String dongle_ver;

        public String cache_video_id;

        public String earphone_state;

        public String earphone_ip;

        public float player_rate = 1.0f;

        public int stretch_mode = 0;

        public int play_mode = 0;

        public String feature_bitmap = "";

        /**
         * Null until getLandeRelCallbackInfo stores the plugin bitmap from LandeRelFeatureUtils as
         * a string.
         */
        public String plugin_bitmap = null;

        public String hdmi_state = "";

        public String mobile_sim_state = "";

        public String network_type = "";

        /* 0:idle, 1:wifidisplay, 2:no net*/
        public int landerel_state;

        public String baseband_ver;

        public String e1;

        public List<String> e2;

        public String ssid;

        public JsonElement activity;

        public String hardware_ver;

        public String remain_episode = null;

        /**
         * Defaults to 3 until setDolbyState is called.
         */
        public int dolby_state = 3;
    }

    /**
     * Stores the caller's list by reference, with no copy, so isResAvailable sees any later change
     * to that list.
     */
    public static void setAvailableResList(List<String> list) {
        availableResList = list;
    }

    /**
     * Keeps only the part before the first "|" of each entry and skips entries without one.
     * Example: "a|b" adds "a". The list must not be null; setAudioTrackList always passes a
     * non-null list.
     */
    public static void setAvailableAudioTracks(List<String> list) {
        availableAudioTracks = new ArrayList<String>();
        for (String s : list) {
            int index = s.indexOf("|");
            if (index != -1)
                availableAudioTracks.add(s.substring(0, index));
        }
    }

    /**
     * Compares against the strings produced by setResList, so outside evaluation mode an HVC code
     * matches only in its normalized form.
     */
    public static boolean isResAvailable(String res) {
        return availableResList.contains(res);
    }

    /**
     * Matches only the prefixes collected by setAvailableAudioTracks, not full track strings that
     * contain "|".
     */
    public static boolean isTracksAvailable(String track) {
        return availableAudioTracks.contains(track);
    }
}
