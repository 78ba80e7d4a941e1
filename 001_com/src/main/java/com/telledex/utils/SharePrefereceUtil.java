/*
 * Keeps the app's settings in one private SharedPreferences file behind a lazily created
 * singleton, with a typed getter and setter for each setting. Nearly every accessor passes through
 * setParam or getParam, which pick the SharedPreferences method from the runtime class of the
 * value or of the default. Each key must therefore always be written and read with the same boxed
 * type. Writing null removes a key, so its getter falls back to its default. The device name is
 * handled apart: it is cached in a static field and, in a system app, kept in a system property
 * instead of the file.
 */
package com.telledex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class SharePrefereceUtil {
	// 文件名
	public static final String SHAREPREFERCE_NAME = "mediacenter";
	// 视频分辨率key
	public static final String KEY_DEFINITION = "key_definition";

	// acfun,bilibili,mgtv,百度云盘,wolive的默认分辨率配置
	public static final String DEFAULT_ACFUN_DEFINITION = "default_acfun_definition";
	/**
	 * Each key string is what lands on disk, so changing a value such as this one leaves data
	 * saved under the old string unread, and the getter then returns its default.
	 */
	public static final String DEFAULT_BILIBILI_DEFINITION = "default_bilibili_definition";
	public static final String DEFAULT_MGTV_DEFINITION = "default_mgtv_definition";
	public static final String DEFAULT_BAIDU_DEFINITION = "default_baidu_definition";
	public static final String DEFAULT_WOLIVE_DEFINITION = "default_wolive_definition";

	// acfun,bilibili,mgtv,百度云盘,wolive的分辨率记忆
	public static final String KEY_ACFUN_DEFINITION = "key_acfun_definition";
	/**
	 * When a per-source key is absent, its getter falls back to the matching DEFAULT_ key above,
	 * and only then to the literal in that default getter.
	 */
	public static final String KEY_BILIBILI_DEFINITION = "key_bilibili_definition";
	public static final String KEY_MGTV_DEFINITION = "key_mgtv_definition";
	public static final String KEY_BAIDU_DEFINITION = "key_baidu_definition";
	public static final String KEY_WOLIVE_DEFINITION = "key_wolive_definition";
	// 手机推屏默认分辨率key
	public static final String MOBILE_START_DEF = "mobile_start_def";
	// 跳片头片尾key
	public static final String KEY_SKIP_INFO = "skip_head_and_tail";
	// 清晰度key
	public static final String CLOUD_DEFINITION = "cloud_definition";
	// 云水印
	public static final String CLOUD_WATER = "cloud_water";

	/**
	 * These picture keys hold strings that default to empty; CLOUD_PICTURE_DELAY holds an int
	 * whose getter defaults to 30.
	 */
	public static final String CLOUD_DLNA_PICTURE = "cloud_dlna_picture";
	public static final String CLOUD_AIRPLAY_PICTURE = "cloud_airplay_picture";
	// 云投放图片
	public static final String CLOUD_PICTURE = "cloud_picture";
	public static final String CLOUD_PICTURE_DELAY = "cloud_picture_delay";

	/**
	 * Like the other picture keys, this one is a string read with an empty default.
	 */
	public static final String SAVED_CLOUD_PICTURE = "saved_cloud_picture";
	/**
	 * OTA begin and stop are ints whose getters fall back to 400000 and 200000 when nothing is
	 * stored.
	 */
	public static final String CLOUD_OTA_BEGIN = "cloud_ota_begin";
	public static final String CLOUD_OTA_STOP = "cloud_ota_stop";
	// ota debug
	public static final String OTA_DEBUG = "ota_debug";
	// 支持的分辨率列表
	public static final String CLOUD_DEFINITION_LIST_NONE_VIP = "cloud_definition_list_none_vip";
	/**
	 * Both definition lists are stored as a single comma-separated string and parsed into an int
	 * array on every read.
	 */
	public static final String CLOUD_DEFINITION_LIST_VIP = "cloud_definition_list_vip";
	// 停止投放提醒key
	public static final String AIRPLAY_STOP_INFO = "airplaystopinfo";
	/**
	 * Boolean that reads as true while unset; its accessors are protected, so only this package
	 * and subclasses reach it.
	 */
	public static final String AIRPLAY_ACCESS_STOP = "airplay_access_stop";
	// 多屏倒播最后保存播放的视频id key
	public static final String LAST_PLAYED_VIDEO_ID = "lastplayed_video_id";
	// 多屏倒播下一个视频id key
	public static final String EXPECT_NEXT_VIDEO_ID = "expect_next_video_id";
	// 多屏倒播最后保存播放的视频位置 key
	public static final String LAST_PLAYED_VIDEO_POSITION = "lastplayed_video_position";

	/**
	 * The auth token is a string, its time a long and the banned flag a boolean; the time must
	 * always be read with a Long default.
	 */
	public static final String LANDEREL_AUTH = "landerel_auth";
	public static final String LANDEREL_AUTH_TIME = "landerel_auth_time";
	public static final String LANDEREL_AUTH_BANNED = "landerel_auth_banned";

	/**
	 * Same string-plus-long pairing as the LandeRel auth keys, with an empty string and 0L as
	 * defaults.
	 */
	public static final String VOICE_QR_AUTH = "voice_qr_auth";
	public static final String VOICE_QR_AUTH_TIME = "voice_qr_auth_time";

	/**
	 * Forbid and white-list entries are plain strings defaulting to empty; any list format inside
	 * them is left to callers.
	 */
	public static final String PROTOCOL_FORBID = "protocol_forbid";

	public static final String PROTOCOL_WHITE_LIST = "protocol_white_list";

	/**
	 * AREA reads as CHN while unset; the picture and app switches are strings defaulting to 1 and
	 * 0 respectively.
	 */
	public static final String AREA = "area_name";
	public static final String PICTURE_SWITCH = "picture_switch";
	public static final String APP_SWITCH = "app_switch";

	/**
	 * The upload group below is an int limit defaulting to 64, a period string defaulting to
	 * 00:00:00-24:00:00, an int type defaulting to 0 and a boolean switch defaulting to false.
	 */
	public static final String P2P_UPLOAD_LIMIT = "p2p_upload_limit";
	// key for show upload timeperiod
	public static final String P2P_UPLOAD_PERIOD = "p2p_upload_period";
	// key for show upload type
	public static final String P2P_UPLOAD_TYPE = "p2p_upload_type";
	// key for switch upload
	public static final String P2P_UPLOAD = "p2p_upload";

    /**
     * The cache group has no limit key; its type, period and switch use the same types and
     * defaults as the upload group.
     */
    public static final String P2P_CACHE_TYPE = "p2p_cache_type";
    public static final String P2P_CACHE_PERIOD = "p2p_cache_period";
    public static final String P2P_CACHE = "p2p_cache";

    /**
     * Leisure keys repeat the four-key upload pattern with identical defaults, under their own key
     * strings.
     */
    public static final String LEISURE_P2P_UPLOAD_LIMIT = "leisure_p2p_upload_limit";
    public static final String LEISURE_P2P_UPLOAD_PERIOD = "leisure_p2p_upload_period";
    public static final String LEISURE_P2P_UPLOAD_TYPE = "leisure_p2p_upload_type";
    public static final String LEISURE_P2P_UPLOAD = "leisure_p2p_upload";

    /**
     * Sys keys also repeat the four-key upload pattern with identical defaults.
     */
    public static final String SYS_P2P_UPLOAD_LIMIT = "sys_p2p_upload_limit";
    public static final String SYS_P2P_UPLOAD_PERIOD = "sys_p2p_upload_period";
    public static final String SYS_P2P_UPLOAD_TYPE = "sys_p2p_upload_type";
    public static final String SYS_P2P_UPLOAD = "sys_p2p_upload";

	/**
	 * Earphone volume is an int that reads as -1 while unset; the DOLBY_ENABLE default is chosen
	 * at read time in getDolbyEnable.
	 */
	public static final String EARPHONE_VOLUME = "earphone_volume";
	public static final String DOLBY_ENABLE = "dolby_enable";
	public static final String DEVICE_USED = "device_used";

    /**
     * Int bounded to 0 through 100 by its setter; the getter defaults to 90.
     */
    public static final String P2P_UPLOAD_CPU_LIMIT = "p2p_upload_cpu_limit";

    /**
     * Memory-size ints whose getters default to the two size constants declared after the key
     * list.
     */
    public static final String P2P_HCDN_MAX_MEMORY_SIZE = "p2p_hcdn_max_memory_size";
    public static final String P2P_LIVE_MAX_MEMORY_SIZE = "p2p_live_max_memory_size";
    public static final String PUMA_MAX_MEMORY_SIZE = "puma_max_memory_size";

	// qimo device uuid
	public static final String QIMO_UUID = "qimo_uuid";

	/**
	 * HCDN preload is a boolean switch, a period string with the same full-range default as the
	 * P2P groups, and an int type defaulting to 0.
	 */
	public static final String HCDN_PRELOAD = "hcdn_preload";
	public static final String HCDN_PRELOAD_PERIOD = "hcdn_preload_period";
	public static final String HCDN_PRELOAD_TYPE = "hcdn_preload_type";

	/**
	 * String defaulting to empty.
	 */
	public static final String PLATFORM_WHITE_LIST = "platform_white_list";
	// dongle名
	public static final String KEY_DEVICE_NAME = "device_name";

	/**
	 * APP_REMOTE is a boolean, while the _USER keys hold strings through the UserSet accessors, so
	 * each needs its own type-consistent getter.
	 */
	public static final String APP_REMOTE = "app_remote";
	public static final String APP_REMOTE_USER = "app_remote_user";
	public static final String VOL_CONTROL = "vol_control";
	public static final String VOL_CONTROL_USER = "vol_control_user";
	public static final String SEEK_CONTROL = "seek_control";
	public static final String SEEK_CONTROL_USER = "seek_control_user";

	/**
	 * USE_TVGUOPLAYER and USE_QLSACCE hold strings defaulting to empty; USE_QYCOMPATPLAYER holds a
	 * boolean defaulting to false.
	 */
	public static final String USE_TVGUOPLAYER = "use_tvguoplayer_switch";
	public static final String USE_QLSACCE = "use_qlsacce";
	public static final String USE_QYCOMPATPLAYER = "use_qycompatplayer";

	/**
	 * Both keys hold strings defaulting to empty.
	 */
	public static final String BILIBILI_DMK = "bilibili_dmk";
	public static final String ACFUN_DMK = "acfun_dmk";

	/**
	 * The gray groups from here down share one shape: an int status and an int type that default
	 * to 0, and a period string that defaults to empty.
	 */
	public static final String IJKPLAYER_GRAY_STATUS = "ijkplayer_gray_status";
	public static final String IJKPLAYER_GRAY_TYPE = "ijkplayer_gray_type";
	public static final String IJKPLAYER_GRAY_PERIOD = "ijkplayer_gray_period";

	public static final String QIYI_AUDIO_TRACK = "qiyi_audio_track";

	/**
	 * The BILIACCE constants map to key strings beginning with qlsacce_, so stored values live
	 * under those strings, not under the constant names.
	 */
	public static final String BILIACCE_GRAY_STATUS = "qlsacce_gray_status";
	public static final String BILIACCE_GRAY_TYPE = "qlsacce_gray_type";
	public static final String BILIACCE_GRAY_PERIOD = "qlsacce_gray_period";

	public static final String BAIDUACCE_GRAY_STATUS = "baiduacce_gray_status";
	public static final String BAIDUACCE_GRAY_TYPE = "baiduacce_gray_type";
	public static final String BAIDUACCE_GRAY_PERIOD = "baiduacce_gray_period";

	public static final String BAIDUHIGHACCE_GRAY_STATUS = "baiduhighacce_gray_status";
	public static final String BAIDUHIGHACCE_GRAY_TYPE = "baiduhighacce_gray_type";
	public static final String BAIDUHIGHACCE_GRAY_PERIOD = "baiduhighacce_gray_period";

	public static final String ZHIBOACCE_GRAY_STATUS = "zhiboacce_gray_status";
	public static final String ZHIBOACCE_GRAY_TYPE = "zhiboacce_gray_type";
	public static final String ZHIBOACCE_GRAY_PERIOD = "zhiboacce_gray_period";

	/**
	 * The TVGUOPLAYERCACHE keys back the LanderelPlayerCache accessors further down.
	 */
	public static final String TVGUOPLAYERCACHE_GRAY_STATUS = "tvguoplayercache_gray_status";
	public static final String TVGUOPLAYERCACHE_GRAY_TYPE = "tvguoplayercache_gray_type";
	public static final String TVGUOPLAYERCACHE_GRAY_PERIOD = "tvguoplayercache_gray_period";

	public static final String FULLDOWNLOAD_GRAY_STATUS = "fulldownload_gray_status";
	public static final String FULLDOWNLOAD_GRAY_TYPE = "fulldownload_gray_type";
	public static final String FULLDOWNLOAD_GRAY_PERIOD = "fulldownload_gray_period";
	/**
	 * Boolean read with a default of false.
	 */
	public static final String FORCE_FULLDOWNLOAD = "force_fulldownload";

	/**
	 * The TVGUOVRS keys back the LanderelVrs accessors.
	 */
	public static final String TVGUOVRS_GRAY_STATUS = "tvguovrs_gray_status";
	public static final String TVGUOVRS_GRAY_TYPE = "tvguovrs_gray_type";
	public static final String TVGUOVRS_GRAY_PERIOD = "tvguovrs_gray_period";

	public static final String WOLIVEACCE_GRAY_STATUS = "woliveacce_gray_status";
	public static final String WOLIVEACCE_GRAY_TYPE = "woliveacce_gray_type";
	public static final String WOLIVEACCE_GRAY_PERIOD = "woliveacce_gray_period";

	/**
	 * The oversea flag is a boolean defaulting to false; the telecom value is a string defaulting
	 * to empty.
	 */
	public static final String OPEN_FOR_OVERSEA_DEBUG = "open_for_oversea_debug";
	public static final String TELECOM_PARAM_DEBUG = "telecom_param_debug";

	public static final String IGNORE_TVGPLYPLG_DOWNLOAD = "ignore_tvgplyplg_download";

	/**
	 * Tip keys all hold strings, and every tip getter returns 1 while its key is unset.
	 */
	public static final String DOLBY_TIP = "dolby_tip";
	public static final String EARPHONE_TIP = "earphone_tip";
	public static final String TENCENT_SEEK_TIP = "tencent_seek_tip";
	public static final String YOUKU_STOP_TIP = "youku_stop_tip";
	public static final String LETV_PAUSE_TIP = "letv_pause_tip";
	public static final String APP_HISTORY_TIP = "app_history_tip";
	public static final String PLAY_SPEED_TIP = "play_speed_tip";

	/**
	 * Stored under landerel_device_id, a key separate from the device_name key used for the device
	 * name.
	 */
	public static final String DEVICE_ID = "landerel_device_id";

	/**
	 * Channel accessors are protected, unlike most others here.
	 */
	public static final String CHANNEL = "channel";

	/**
	 * Player config flags are booleans that all read as false while unset.
	 */
	public static final String PLAYER_CONFIG_IJK = "player_config_ijk";
	public static final String PLAYER_CONFIG_MULTIPLAYER = "player_config_multiplayer";
	public static final String PLAYER_CONFIG_NOCOVER = "player_config_nocover";
	public static final String PLAYER_CONFIG_4K = "player_config_4k";

	/**
	 * MIRROR_QUALITY has no fixed default, as the caller passes one; SIGNATURE_CHECK_ENABLE reads
	 * as true while unset.
	 */
	public static final String MIRROR_QUALITY = "mirror_quality";
	public static final String SIGNATURE_CHECK_ENABLE = "signature_check_enable";
	public static final String SKIP_PUMA_WHITELIST = "skip_puma_whitelist";

	/**
	 * These four flags are booleans that read as false while unset.
	 */
	public static final String ENABLE_H265_BITSTREAM = "enable_h265_bitstream";
	public static final String EVALUATION_MODE = "evaluation_mode";
	public static final String P2P_MANUAL_MODE = "p2p_manual_mode";
	public static final String ENABLE_TEXTURE_VIEW = "enable_texture_view";

	/**
	 * Both hold strings defaulting to empty.
	 */
	public static final String CLOUD_REMOTE_MODE = "cloud_remote_mode";
	public static final String CLOUD_ERROR_INFO = "cloud_error_info";

	/**
	 * The iqiyi switch reads as false while unset; the bili, acfun and general danmaku switches
	 * read as true.
	 */
	public static final String IQIYI_DANMU_SWITCH = "iqiyi_danmu_switch";
	public static final String BILI_DANMU_SWITCH = "bili_danmu_switch";
	public static final String ACFUN_DANMU_SWITCH = "acfun_danmu_switch";
	public static final String DANMAKU_SWITCH = "danmaku_switch";
	public static final String DEBUG_WINDOW_SWITCH = "debug_window_switch";
	/**
	 * Auth status and the 4K power tip take their defaults from the caller; TV_4K_FORCEOPEN and
	 * DANMU_TOAST_SHOWED default to false.
	 */
	public static final String LANDEREL_AUTH_STATUS = "landerel_auth_status";
	public static final String POWER_DANGER_4K_TIP = "power_danger_4k_tip";
	public static final String TV_4K_FORCEOPEN = "tv_4k_forceopen";
	public static final String DANMU_TOAST_SHOWED = "danmu_toast_showed";

	/**
	 * A pipe-separated string with a fixed five-field default in getMobileTraffic.
	 */
	public static final String MOBILE_TRAFFIC = "mobile_traffic";

	/**
	 * String defaulting to empty.
	 */
	public static final String LAST_AUTH_COOKIE = "last_auth_cookie";

	/**
	 * NET_LIVE reads as a comma-separated list of three names while unset; VIDEO_SPEED is a float.
	 */
	public static final String NET_LIVE = "net_live";
	public static final String VIDEO_SPEED = "video_speed";
	public static final String WIFI_DISPLAYED = "wifi_displayed";
	public static final String DMR_SERVER_NAME = "dmr_server_name";
	public static final String APP_MILLIS = "app_millis";
	public static final String UPDATE_LOG_VERSION = "update_log_version";
	public static final String UPDATE_LOG = "update_log";
	public static final String APP_VERSION = "app_version";
	/**
	 * The constant name and the stored string differ here; the key written to disk is oat_trigger.
	 */
	public static final String OTA_TRIGGER = "oat_trigger";

	/**
	 * Boolean that reads as false while unset.
	 */
	public static final String HDMI_IN_OUTPUT = "hdmi_in_output";

	// 默认推屏26M
	public static final int DEFAULT_MAX_SIZE_FOR_MEMORY = 27262976;
	// 默认时移4M
	public static final int DEFAULT_MAX_SIZE_FOR_PLAYED_MEMORY = 4194304;

	/**
	 * Created at most once, under the object lock in getInstance.
	 */
	private static SharePrefereceUtil instance = null;
	/**
	 * Lock guarding the creation of instance and the loading of mSharedPreferences.
	 */
	private static Object object = new Object();
	/**
	 * Static handle read by every accessor; it stays null until the first getInstance call, so no
	 * accessor works before that.
	 */
	private static SharedPreferences mSharedPreferences = null;

	/**
	 * Process-wide cache for getDeviceName; null means not yet loaded or stored empty, in which
	 * case the next call reads the source again.
	 */
	private static String mDeviceName;

	/**
	 * when you get instance first time,please make sure a context is set
	 */
	public static SharePrefereceUtil getInstance() {
		// Locking on every call ensures that two threads racing through the first call cannot each
		// build an instance; later calls return the one made first.
		synchronized (object) {
			if (instance == null) {
				instance = new SharePrefereceUtil();
				// The file is opened once in private mode under SHAREPREFERCE_NAME and the handle
				// is reused for the life of the process.
				if (mSharedPreferences == null)
					mSharedPreferences = ContextUtil.getContext().getSharedPreferences(SHAREPREFERCE_NAME,
																					   Context.MODE_PRIVATE);
			}
		}
		return instance;
	}

	/**
	 * Stores one value under key, picking the editor method from the value's runtime class, and
	 * commits before returning.
	 */
	public void setParam(String key, Object object) {
		// Null deletes the key instead of storing it, so the matching getter returns its default
		// afterwards; for example, setCloudPicture(null) makes getCloudPicture return an empty
		// string.
		if(object == null){
			removeParam(key);
		}else {
			// Matching is by simple class name, so only String, Integer, Boolean, Float and Long
			// are written; a value of any other type puts nothing and the key keeps its previous
			// value.
			String type = object.getClass().getSimpleName();
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			if ("String".equals(type)) {
				editor.putString(key, (String) object);
			} else if ("Integer".equals(type)) {
				editor.putInt(key, (Integer) object);
			} else if ("Boolean".equals(type)) {
				editor.putBoolean(key, (Boolean) object);
			} else if ("Float".equals(type)) {
				editor.putFloat(key, (Float) object);
			} else if ("Long".equals(type)) {
				editor.putLong(key, (Long) object);
			}

			// commit writes synchronously on the calling thread, and its boolean result is
			// ignored.
			editor.commit();
		}
	}

	/**
	 * Reads key with the getter chosen from the default's runtime class, so the stored entry must
	 * have been written with that same type; a key stored as a String but read with an Integer
	 * default makes getInt throw ClassCastException.
	 */
	public Object getParam(String key, Object defaultObject)
	{
		// The class of defaultObject is read here, so the default may not be null.
		String type = defaultObject.getClass().getSimpleName();
		if ("String".equals(type)) {
			return mSharedPreferences.getString(key, (String) defaultObject);
		} else if ("Integer".equals(type)) {
			return mSharedPreferences.getInt(key, (Integer) defaultObject);
		} else if ("Boolean".equals(type)) {
			return mSharedPreferences.getBoolean(key, (Boolean) defaultObject);
		} else if ("Float".equals(type)) {
			return mSharedPreferences.getFloat(key, (Float) defaultObject);
		} else if ("Long".equals(type)) {
			return mSharedPreferences.getLong(key, (Long) defaultObject);
		}

		// Reached only when the default is none of the five handled types; the casting getters
		// below never pass such a default.
		return null;
	}

	/**
	 * Used by setParam for null values and by setCloudDefination for its clear value; it commits
	 * at once, like setParam.
	 */
	private void removeParam(String key) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Returns the cached name if there is one; otherwise it loads the name from the system
	 * property or from the preferences file, depending on CommonUtil.isSystemApp, and caches only
	 * a non-empty result.
	 */
	public String getDeviceName() {
		// An empty cache falls through, so a name that is missing is looked up again on every
		// call.
		if (!TextUtils.isEmpty(mDeviceName)) {
			return mDeviceName;
		}

		String storeDeviceName = null;
		// 系统进程从系统属性persist.sys.dongle.name读取device name
		if (CommonUtil.isSystemApp()) {
			storeDeviceName = SystemProperties.get("persist.sys.dongle.name");
		} else {
			// The literal equals KEY_DEVICE_NAME, and the empty-string default keeps getParam on
			// its String branch.
			storeDeviceName = (String) getParam("device_name", "");
		}

		// Both null and empty map to null, so callers get null rather than an empty string when no
		// name exists.
		if (storeDeviceName == null || storeDeviceName.equals("")) {
			mDeviceName = null;
		} else {
			mDeviceName = storeDeviceName;
		}

		return mDeviceName;
	}

	/**
	 * Returns false only for a null or empty name, which is not stored; a name equal to the
	 * current one returns true without writing; any other name updates the cache and the store and
	 * also returns true.
	 */
	public boolean setDeviceName(String name) {
		boolean isChanged = true;

		if (null == name || name.equals("")) {
			isChanged = false;
		} else if (name.equals(getDeviceName())) {
			isChanged = true;
		} else {
			// The cache is set before the store is written, so later getDeviceName calls return
			// the new name from memory.
			mDeviceName = name;
			// 系统进程将device name写入系统属性persist.sys.dongle.name
			if (CommonUtil.isSystemApp()) {
				SystemProperties.set("persist.sys.dongle.name", name);
			} else {
				setParam("device_name", mDeviceName);
			}
		}
		return isChanged;
	}

	/**
	 * setSkipHeadAndTail stores 1 or 0 as an int; an absent key counts as 1, so skipping is on
	 * until it is turned off.
	 */
	public boolean getSkipHeadAndTail() {
		return (Integer) getParam(KEY_SKIP_INFO, 1) == 1;
	}

	/**
	 * Falls back in two layers: the user value, then the cloud definition, then 2. With neither
	 * key stored the result is 2; with only CLOUD_DEFINITION stored as 4 the result is 4.
	 */
	public int getDefination() {
		return (Integer) getParam(KEY_DEFINITION, getCloudDefination());
	}

	/**
	 * The boolean is kept as an int, so this key must go on being read with an int default.
	 */
	public void setSkipHeadAndTail(boolean value) {
		setParam(KEY_SKIP_INFO, value ? 1 : 0);
	}

	public void setDefination(int value) {
		setParam(KEY_DEFINITION, value);
	}

	/**
	 * Int that reads as 0 while unset.
	 */
	public int getQiyiAudioTrack() {
		return (Integer) getParam(QIYI_AUDIO_TRACK, 0);
	}

	public void setQiyiAudioTrack(int value) {
		setParam(QIYI_AUDIO_TRACK, value);
	}

	/**
	 * With nothing stored this returns 10001 through getDefaultAcFunDefination; after
	 * setDefaultAcFunDefination(5) and with the AcFun key still unset, it returns 5. The other
	 * sources work the same way.
	 */
	public int getAcFunDefination() {
		return (Integer) getParam(KEY_ACFUN_DEFINITION, getDefaultAcFunDefination());
	}

	public void setAcFunDefination(int value) {
		setParam(KEY_ACFUN_DEFINITION, value);
	}

	public int getBilibiliDefination() {
		return (Integer) getParam(KEY_BILIBILI_DEFINITION, getDefaultBilibiliDefination());
	}

	public void setBilibiliDefination(int value) {
		setParam(KEY_BILIBILI_DEFINITION, value);
	}

	public int getMGTVDefination() {
		return (Integer) getParam(KEY_MGTV_DEFINITION, getDefaultMGTVDefination());
	}

	public void setMGTVDefination(int value) {
		setParam(KEY_MGTV_DEFINITION, value);
	}

	public int getBaiduDefination() {
		return (Integer) getParam(KEY_BAIDU_DEFINITION, getDefaultBaiduDefination());
	}

	public void setBaiduDefination(int value) {
		setParam(KEY_BAIDU_DEFINITION, value);
	}

	/**
	 * Same layering as the other sources, but the last fallback is 10096 from
	 * getDefaultWoliveDefinition.
	 */
	public int getWoliveDefination() {
		return (Integer) getParam(KEY_WOLIVE_DEFINITION, getDefaultWoliveDefinition());
	}

	public void setWoliveDefination(int value) {
		setParam(KEY_WOLIVE_DEFINITION, value);
	}

	/**
	 * Default getters are themselves backed by stored keys, so a pushed default replaces the
	 * literal for every source key that is still unset.
	 */
	public int getDefaultAcFunDefination() {
		return (Integer) getParam(DEFAULT_ACFUN_DEFINITION, 10001);
	}

	public void setDefaultAcFunDefination(int value) {
		setParam(DEFAULT_ACFUN_DEFINITION, value);
	}

	public int getDefaultBilibiliDefination() {
		return (Integer) getParam(DEFAULT_BILIBILI_DEFINITION, 10001);
	}

	public void setDefaultBilibiliDefination(int value) {
		setParam(DEFAULT_BILIBILI_DEFINITION, value);
	}

	public int getDefaultMGTVDefination() {
		return (Integer) getParam(DEFAULT_MGTV_DEFINITION, 10001);
	}

	public void setDefaultMGTVDefination(int value) {
		setParam(DEFAULT_MGTV_DEFINITION, value);
	}

	public int getDefaultBaiduDefination() {
		return (Integer) getParam(DEFAULT_BAIDU_DEFINITION, 10001);
	}

	public void setDefaultBaiduDefination(int value) {
		setParam(DEFAULT_BAIDU_DEFINITION, value);
	}

	public int getDefaultWoliveDefinition() {
		return (Integer) getParam(DEFAULT_WOLIVE_DEFINITION, 10096);
	}

	public void setDefaultWoliveDefinition(int value) {
		setParam(DEFAULT_WOLIVE_DEFINITION, value);
	}

	/**
	 * The fallback 2 here also becomes the final fallback of getDefination.
	 */
	public int getCloudDefination() {
		return (Integer) getParam(CLOUD_DEFINITION, 2);
	}

	public void setCloudDefination(int value) {
		// 10000时清除该配置
		if(value == 10000) {
			// Removing the key rather than storing 10000 makes getCloudDefination return 2 again
			// and, while KEY_DEFINITION is unset, getDefination return 2 as well.
			removeParam(CLOUD_DEFINITION);
		}else {
			setParam(CLOUD_DEFINITION, value);
		}
	}

	public boolean getCloudWater() {
		// Only the exact string 1 counts as on: a stored 0 or true gives false, and an absent key
		// gives true.
		return ((String) getParam(CLOUD_WATER, "1")).equals("1");
	}

	/**
	 * Takes the raw string, so the caller decides what goes in; only 1 reads back as on.
	 */
	public void setCloudWater(String value) {
		setParam(CLOUD_WATER, value);
	}

	/**
	 * The getters for these pictures return an empty string while unset, never null.
	 */
	public String getCloudPicture() {
		return (String) getParam(CLOUD_PICTURE, "");
	}

	public void setCloudPicture(String value) {
		setParam(CLOUD_PICTURE, value);
	}

	public String getCloudAirplayPicture() {
		return (String) getParam(CLOUD_AIRPLAY_PICTURE, "");
	}

	public void setCloudAirplayPicture(String value) {
		setParam(CLOUD_AIRPLAY_PICTURE, value);
	}

	public String getCloudDLNAPicture() {
		return (String) getParam(CLOUD_DLNA_PICTURE, "");
	}

	public void setCloudDLNAPicture(String value) {
		setParam(CLOUD_DLNA_PICTURE, value);
	}

	/**
	 * String defaulting to empty, kept apart from the CLOUD_PICTURE value.
	 */
	public String getSavedCloudPicture() {
		return (String) getParam(SAVED_CLOUD_PICTURE, "");
	}

	public void setSavedCloudPicture(String value) {
		setParam(SAVED_CLOUD_PICTURE, value);
	}

	/**
	 * Int that reads as 400000 while unset.
	 */
	public int getOTABegin() {
		return (Integer) getParam(CLOUD_OTA_BEGIN, 400000);
	}

	public void setOTABegin(int value) {
		setParam(CLOUD_OTA_BEGIN, value);
	}

	public int getOTAStop() {
		return (Integer) getParam(CLOUD_OTA_STOP, 200000);
	}

	public void setOTAStop(int value) {
		setParam(CLOUD_OTA_STOP, value);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setOTADebug(String value) {
		setParam(OTA_DEBUG, value);
	}

	public String getOTADebug() {
		return (String) getParam(OTA_DEBUG, "");
	}

	/**
	 * Parses the stored list on each call; an absent or empty value gives null, not an empty
	 * array.
	 */
	public int[] getCloudDefinitionListNoneVip() {
		String def = (String) getParam(CLOUD_DEFINITION_LIST_NONE_VIP, "");
		int defList[] = null;
		if (def == null || def.equals("")) {
			defList = null;
		} else {
			try {
				// split drops trailing empty pieces, so 1,2, parses to [1, 2], while an inner
				// empty piece, as in 1,,4, makes parseInt throw.
				String[] defs = def.split(",");
				defList = new int[defs.length];
				for (int i = 0; i < defs.length; i++) {
					defList[i] = Integer.parseInt(defs[i]);
				}
			} catch (Exception e) {
				defList = null;
			}
		}
		return defList;
	}

	/**
	 * Setters take the raw comma-separated string; its format is only checked when it is read
	 * back.
	 */
	public void setCloudDefinitionListVip(String value) {
		setParam(CLOUD_DEFINITION_LIST_VIP, value);
	}

	/**
	 * Same parsing and null rules as the non-VIP list, applied to the VIP key.
	 */
	public int[] getCloudDefinitionListVip() {
		String def = (String) getParam(CLOUD_DEFINITION_LIST_VIP, "");
		int defList[] = null;
		if (def == null || def.equals("")) {
			defList = null;
		} else {
			try {
				String[] defs = def.split(",");
				defList = new int[defs.length];
				for (int i = 0; i < defs.length; i++) {
					defList[i] = Integer.parseInt(defs[i]);
				}
			} catch (Exception e) {
				defList = null;
			}
		}
		return defList;
	}

	public void setCloudDefinitionListNoneVip(String value) {
		setParam(CLOUD_DEFINITION_LIST_NONE_VIP, value);
	}

	public void setAirplayStopInfo(boolean b) {
		setParam(AIRPLAY_STOP_INFO, b);
	}

	/**
	 * Boolean that reads as true while unset.
	 */
	public boolean getAirplayStopInfo() {
		return (Boolean) getParam(AIRPLAY_STOP_INFO, true);
	}

	/**
	 * Last and expected-next ids are strings defaulting to empty.
	 */
	public void setLastVideoId(String value) {
		setParam(LAST_PLAYED_VIDEO_ID, value);
	}

	public String getLastVideoId() {
		return (String) getParam(LAST_PLAYED_VIDEO_ID, "");
	}

	public void setExpectNextVideoId(String value) {
		setParam(EXPECT_NEXT_VIDEO_ID, value);
	}

	public String getExpectNextVideoId() {
		return (String) getParam(EXPECT_NEXT_VIDEO_ID, "");
	}

	public void setLastVideoPosition(int value) {
		setParam(LAST_PLAYED_VIDEO_POSITION, value);
	}

	/**
	 * Returns -300000 while no position has been stored.
	 */
	public int getLastVideoPosition() {
		return (Integer) getParam(LAST_PLAYED_VIDEO_POSITION, -300000);
	}

	public void setCurrentArea(String value) {
		setParam(AREA, value);
	}

	public String getArea() {
		return (String) getParam(AREA, "CHN");
	}

	public void setPicSwitch(String value) {
		setParam(PICTURE_SWITCH, value);
	}

	/**
	 * Switch values are strings, so callers compare text such as 1 rather than booleans.
	 */
	public String getPicSwitch() {
		return (String) getParam(PICTURE_SWITCH, "1");
	}

	public void setAPPSwitch(String value) {
		setParam(APP_SWITCH, value);
	}

	public String getAPPSwitch() {
		return (String) getParam(APP_SWITCH, "0");
	}

	/**
	 * Int that reads as 64 while unset.
	 */
	public int getP2PUploadLimit() {
		return (Integer) getParam(P2P_UPLOAD_LIMIT, 64);
	}

	public void setP2PUploadLimit(int value) {
		setParam(P2P_UPLOAD_LIMIT, value);
	}

	/**
	 * The period is kept as one string; any parsing of its range happens outside this class.
	 */
	public String getP2PUploadPeriod() {
		return (String) getParam(P2P_UPLOAD_PERIOD, "00:00:00-24:00:00");
	}

	public void setP2PUploadPeriod(String value) {
		setParam(P2P_UPLOAD_PERIOD, value);
	}

	public int getP2PUploadType() {
		return (Integer) getParam(P2P_UPLOAD_TYPE, 0);
	}

	public void setP2PUploadType(int value) {
		setParam(P2P_UPLOAD_TYPE, value);
	}

	public boolean getP2PUploadSwift() {
		return (Boolean) getParam(P2P_UPLOAD, false);
	}

	public void setP2PUploadSwift(boolean value) {
		setParam(P2P_UPLOAD, value);
	}

	/**
	 * The cache accessors use the same types and defaults as the upload accessors above.
	 */
	public int getP2PCacheType() { return (Integer) getParam(P2P_CACHE_TYPE, 0); }

	public void setP2PCacheType(int value) { setParam(P2P_CACHE_TYPE, value); }

	public String getP2PCachePeriod() { return (String) getParam(P2P_CACHE_PERIOD, "00:00:00-24:00:00"); }

	public void setP2PCachePeriod(String value) { setParam(P2P_CACHE_PERIOD, value); }

	public boolean getP2PCacheSwift() { return (Boolean) getParam(P2P_CACHE, false); }

	public void setP2PCacheSwift(boolean value) { setParam(P2P_CACHE, value); }

	/**
	 * Sys accessors mirror the upload accessors on their own keys.
	 */
	public int getSysP2PUploadLimit() {
		return (Integer) getParam(SYS_P2P_UPLOAD_LIMIT, 64);
	}

	public void setSysP2PUploadLimit(int value) {
		setParam(SYS_P2P_UPLOAD_LIMIT, value);
	}

	public String getSysP2PUploadPeriod() {
		return (String) getParam(SYS_P2P_UPLOAD_PERIOD, "00:00:00-24:00:00");
	}

	public void setSysP2PUploadPeriod(String value) {
		setParam(SYS_P2P_UPLOAD_PERIOD, value);
	}

	public int getSysP2PUploadType() {
		return (Integer) getParam(SYS_P2P_UPLOAD_TYPE, 0);
	}

	public void setSysP2PUploadType(int value) {
		setParam(SYS_P2P_UPLOAD_TYPE, value);
	}

	public boolean getSysP2PUploadSwift() {
		return (Boolean) getParam(SYS_P2P_UPLOAD, false);
	}

	public void setSysP2PUploadSwift(boolean value) {
		setParam(SYS_P2P_UPLOAD, value);
	}

	/**
	 * Leisure accessors mirror the upload accessors on their own keys.
	 */
	public int getLeisureP2PUploadLimit() {
		return (Integer) getParam(LEISURE_P2P_UPLOAD_LIMIT, 64);
	}

	public void setLeisureP2PUploadLimit(int value) {
		setParam(LEISURE_P2P_UPLOAD_LIMIT, value);
	}

	public String getLeisureP2PUploadPeriod() {
		return (String) getParam(LEISURE_P2P_UPLOAD_PERIOD, "00:00:00-24:00:00");
	}

	public void setLeisureP2PUploadPeriod(String value) {
		setParam(LEISURE_P2P_UPLOAD_PERIOD, value);
	}

	public int getLeisureP2PUploadType() {
		return (Integer) getParam(LEISURE_P2P_UPLOAD_TYPE, 0);
	}

	public void setLeisureP2PUploadType(int value) {
		setParam(LEISURE_P2P_UPLOAD_TYPE, value);
	}

	public boolean getLeisureP2PUploadSwift() {
		return (Boolean) getParam(LEISURE_P2P_UPLOAD, false);
	}

	public void setLeisureP2PUploadSwift(boolean value) {
		setParam(LEISURE_P2P_UPLOAD, value);
	}

	/**
	 * Int that reads as -1 while unset.
	 */
	public int getEarphoneVolume() {
		return (Integer) getParam(EARPHONE_VOLUME, -1);
	}

	public void setEarphoneVolume(int value) {
		setParam(EARPHONE_VOLUME, value);
	}

	/**
	 * The default depends on the device kind: true when LandeRelFeatureUtils reports a dongle and
	 * false otherwise; a stored value overrides both.
	 */
	public boolean getDolbyEnable() {
		if (LandeRelFeatureUtils.getInstance().isDongle()) {
			return (Boolean) getParam(DOLBY_ENABLE, true);
		} else {
			return (Boolean) getParam(DOLBY_ENABLE, false);
		}
	}

	/**
	 * Defaults are 4194304 (4 × 1024 × 1024) for puma and 27262976 (26 × 1024 × 1024) for the two
	 * P2P sizes.
	 */
	public int getPumaMaxMemorySize() {
		return (Integer) getParam(PUMA_MAX_MEMORY_SIZE, DEFAULT_MAX_SIZE_FOR_PLAYED_MEMORY);
	}

	public int getP2PHcdnMaxMemorySize() {
		return (Integer) getParam(P2P_HCDN_MAX_MEMORY_SIZE, DEFAULT_MAX_SIZE_FOR_MEMORY);
	}

	public int getP2PLiveMaxMemorySize() {
		return (Integer) getParam(P2P_LIVE_MAX_MEMORY_SIZE, DEFAULT_MAX_SIZE_FOR_MEMORY);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setDeviceUsed(boolean value) {
		setParam(DEVICE_USED, value);
	}

	public boolean getDeviceUsed() {
		return (Boolean) getParam(DEVICE_USED, false);
	}

	/**
	 * Protected accessors, reachable only from this package and subclasses; the getter defaults to
	 * true.
	 */
	protected void setAirplayAccessStop(boolean value) {
		setParam(AIRPLAY_ACCESS_STOP, value);
	}

	protected boolean getAirplayAccessStop() {
		return (Boolean) getParam(AIRPLAY_ACCESS_STOP, true);
	}

	/**
	 * The range check keeps the stored value between 0 and 100 inclusive; 101 or -1 returns
	 * without writing, so the previous value, or the default 90, remains.
	 */
	public void setP2PUploadCPULimit(int value) {
        if (value > 100 || value < 0) {
            return;
        }

		setParam(P2P_UPLOAD_CPU_LIMIT, value);
	}

	/**
	 * Int that reads as 90 while unset.
	 */
	public int getP2PUploadCPULimit() {
		return (Integer) getParam(P2P_UPLOAD_CPU_LIMIT, 90);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setQimoUUID(String value) {
		setParam(QIMO_UUID, value);
	}

	public String getQimoUUID() {
		return (String) getParam(QIMO_UUID, "");
	}

	/**
	 * Int whose getter returns 30 while unset.
	 */
	public void setCloudPicDelay(int value) {
		setParam(CLOUD_PICTURE_DELAY, value);
	}

	public int getCloudPicDelay() {
		return (Integer) getParam(CLOUD_PICTURE_DELAY, 30);
	}

	/**
	 * The preload accessors use a boolean switch, a string period and an int type.
	 */
	public void setHCDNPreload(boolean value) {
		setParam(HCDN_PRELOAD, value);
	}

	public boolean getHCDNPreload() {
		return (Boolean) getParam(HCDN_PRELOAD, false);
	}

	public void setHCDNPreloadPeriod(String value) {
		setParam(HCDN_PRELOAD_PERIOD, value);
	}

	public String getHCDNPreloadPeriod() {
		return (String) getParam(HCDN_PRELOAD_PERIOD, "00:00:00-24:00:00");
	}

	public void setHCDNPreloadType(int value) {
		setParam(HCDN_PRELOAD_TYPE, value);
	}

	public int getHCDNPreloadType() {
		return (Integer) getParam(HCDN_PRELOAD_TYPE, 0);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setPlatformWhiteList(String value) {
		setParam(PLATFORM_WHITE_LIST, value);
	}

	public String getPlatformWhiteList() {
		return (String) getParam(PLATFORM_WHITE_LIST, "");
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setAppRemote(boolean value) {
		setParam(APP_REMOTE, value);
	}

	public boolean getAppRemote() {
		return (Boolean) getParam(APP_REMOTE, false);
	}

	/**
	 * The user-set remote, volume and seek values are strings defaulting to empty.
	 */
	public void setUserSetAppRemote(String value) {
		setParam(APP_REMOTE_USER, value);
	}

	public String getUserSetAppRemote() {
		return (String) getParam(APP_REMOTE_USER, "");
	}

	public void setUserSetVolControl(String value) {
		setParam(VOL_CONTROL_USER, value);
	}

	public String getUserSetVolControl() {
		return (String) getParam(VOL_CONTROL_USER, "");
	}

	public void setUserSetSeekControl(String value) {
		setParam(SEEK_CONTROL_USER, value);
	}

	public String getUserSetSeekControl() {
		return (String) getParam(SEEK_CONTROL_USER, "");
	}

	/**
	 * String defaulting to empty, stored under use_tvguoplayer_switch.
	 */
	public void setUseLandeRelPlayer(String value) {
		setParam(USE_TVGUOPLAYER, value);
	}

	public String getUseLandeRelPlayer() {
		return (String) getParam(USE_TVGUOPLAYER, "");
	}

	public void setUseQYCompatPlayer(boolean value) {
		setParam(USE_QYCOMPATPLAYER, value);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public boolean getUseQYCompatPlayer() {
		return (Boolean) getParam(USE_QYCOMPATPLAYER, false);
	}

	/**
	 * Both dmk values are strings defaulting to empty.
	 */
	public String getBilibiliDmk() {
		return (String) getParam(BILIBILI_DMK, "");
	}

	public void setBilibiliDmk(String value) {
		setParam(BILIBILI_DMK, value);
	}

	public String getAcfunDmk() {
		return (String) getParam(ACFUN_DMK, "");
	}

	public void setAcfunDmk(String value) {
		setParam(ACFUN_DMK, value);
	}

    /**
     * Gray accessors from here on store status and type as ints and period as a string, all under
     * their own key triples.
     */
    public void setIJKPlayerGrayStatus(int value) {
        setParam(IJKPLAYER_GRAY_STATUS, value);
    }

    public int getIJKPlayerGrayStatus() {
        return (Integer) getParam(IJKPLAYER_GRAY_STATUS, 0);
    }

    public void setIJKPlayerGrayType(int value) {
        setParam(IJKPLAYER_GRAY_TYPE, value);
    }

    public int getIJKPlayerGrayType() {
        return (Integer) getParam(IJKPLAYER_GRAY_TYPE, 0);
    }

    public void setIJKPlayerGrayPeriod(String value) {
        setParam(IJKPLAYER_GRAY_PERIOD, value);
    }

    public String getIJKPlayerGrayPeriod() {
        return (String) getParam(IJKPLAYER_GRAY_PERIOD, "");
    }

	/**
	 * Writes go under the qlsacce_ key strings defined by the BILIACCE constants.
	 */
	public void setBiliAcceGrayStatus(int biliAcceStatus) {
		setParam(BILIACCE_GRAY_STATUS, biliAcceStatus);
	}

	public int getBiliAcceGrayStatus() {
		return (Integer) getParam(BILIACCE_GRAY_STATUS, 0);
	}

	public void setBiliAcceGrayType(int biliAcceGrayType) {
		setParam(BILIACCE_GRAY_TYPE, biliAcceGrayType);
	}

	public int getBiliAcceGrayType() {
		return (Integer) getParam(BILIACCE_GRAY_TYPE, 0);
	}

	public void setBiliAcceGrayPeriod(String biliAcceGrayPeriod) {
		setParam(BILIACCE_GRAY_PERIOD, biliAcceGrayPeriod);
	}

	public String getBiliAcceGrayPeriod() {
		return (String) getParam(BILIACCE_GRAY_PERIOD, "");
	}

	public void setBaiduYunAcceGrayStatus(int baiduAcceStatus) {
		setParam(BAIDUACCE_GRAY_STATUS, baiduAcceStatus);
	}

	public int getBaiduYunAcceGrayStatus() {
		return (Integer) getParam(BAIDUACCE_GRAY_STATUS, 0);
	}

	public void setBaiduYunAcceGrayType(int baiduAcceGrayType) {
		setParam(BAIDUACCE_GRAY_TYPE, baiduAcceGrayType);
	}

	public int getBaiduYunAcceGrayType() {
		return (Integer) getParam(BAIDUACCE_GRAY_TYPE, 0);
	}

	public void setBaiduYunAcceGrayPeriod(String baiduAcceGrayPeriod) {
		setParam(BAIDUACCE_GRAY_PERIOD, baiduAcceGrayPeriod);
	}

	public String getBaiduYunAcceGrayPeriod() {
		return (String) getParam(BAIDUACCE_GRAY_PERIOD, "");
	}

	public void setBaiduYunHighAcceGrayStatus(int baiduAcceStatus) {
		setParam(BAIDUHIGHACCE_GRAY_STATUS, baiduAcceStatus);
	}

	public int getBaiduYunHighAcceGrayStatus() {
		return (Integer) getParam(BAIDUHIGHACCE_GRAY_STATUS, 0);
	}

	public void setBaiduYunHighAcceGrayType(int baiduAcceGrayType) {
		setParam(BAIDUHIGHACCE_GRAY_TYPE, baiduAcceGrayType);
	}

	public int getBaiduYunHighAcceGrayType() {
		return (Integer) getParam(BAIDUHIGHACCE_GRAY_TYPE, 0);
	}

	public void setBaiduYunHighAcceGrayPeriod(String baiduAcceGrayPeriod) {
		setParam(BAIDUHIGHACCE_GRAY_PERIOD, baiduAcceGrayPeriod);
	}

	public String getBaiduYunHighAcceGrayPeriod() {
		return (String) getParam(BAIDUHIGHACCE_GRAY_PERIOD, "");
	}

	public void setZhiboAcceGrayStatus(int baiduAcceStatus) {
		setParam(ZHIBOACCE_GRAY_STATUS, baiduAcceStatus);
	}

	public int getZhiboAcceGrayStatus() {
		return (Integer) getParam(ZHIBOACCE_GRAY_STATUS, 0);
	}

	public void setZhiboAcceGrayType(int baiduAcceGrayType) {
		setParam(ZHIBOACCE_GRAY_TYPE, baiduAcceGrayType);
	}

	public int getZhiboAcceGrayType() {
		return (Integer) getParam(ZHIBOACCE_GRAY_TYPE, 0);
	}

	public void setZhiboAcceGrayPeriod(String baiduAcceGrayPeriod) {
		setParam(ZHIBOACCE_GRAY_PERIOD, baiduAcceGrayPeriod);
	}

	public String getZhiboAcceGrayPeriod() {
		return (String) getParam(ZHIBOACCE_GRAY_PERIOD, "");
	}

	public void setFullDownloadGrayStatus(int FullDownloadStatus) {
		setParam(FULLDOWNLOAD_GRAY_STATUS, FullDownloadStatus);
	}

	public int getFullDownloadGrayStatus() {
		return (Integer) getParam(FULLDOWNLOAD_GRAY_STATUS, 0);
	}

	public void setFullDownloadGrayType(int FullDownloadGrayType) {
		setParam(FULLDOWNLOAD_GRAY_TYPE, FullDownloadGrayType);
	}

	public int getFullDownloadGrayType() {
		return (Integer) getParam(FULLDOWNLOAD_GRAY_TYPE, 0);
	}

	public void setFullDownloadGrayPeriod(String FullDownloadGrayPeriod) {
		setParam(FULLDOWNLOAD_GRAY_PERIOD, FullDownloadGrayPeriod);
	}

	public String getFullDownloadGrayPeriod() {
		return (String) getParam(FULLDOWNLOAD_GRAY_PERIOD, "");
	}

	public void setWoLiveAcceGrayStatus(int status) {
		setParam(WOLIVEACCE_GRAY_STATUS, status);
	}

	public int getWoLiveAcceGrayStatus() {
		return (Integer) getParam(WOLIVEACCE_GRAY_STATUS, 0);
	}

	public void setWoLiveAcceGrayType(int type) {
		setParam(WOLIVEACCE_GRAY_TYPE, type);
	}

	public int getWoLiveAcceGrayType() {
		return (Integer) getParam(WOLIVEACCE_GRAY_TYPE, 0);
	}

	public void setWoLiveAcceGrayPeriod(String period) {
		setParam(WOLIVEACCE_GRAY_PERIOD, period);
	}

	public String getWoLiveAcceGrayPeriod() {
		return (String) getParam(WOLIVEACCE_GRAY_PERIOD, "");
	}

	public void setLanderelPlayerCacheGrayStatus(int landerelPlayerCacheGrayStatus) {
		setParam(TVGUOPLAYERCACHE_GRAY_STATUS, landerelPlayerCacheGrayStatus);
	}

	public int getLanderelPlayerCacheGrayStatus() {
		return (Integer) getParam(TVGUOPLAYERCACHE_GRAY_STATUS, 0);
	}

	public void setLanderelPlayerCacheGrayType(int landerelPlayerCacheGrayType) {
		setParam(TVGUOPLAYERCACHE_GRAY_TYPE, landerelPlayerCacheGrayType);
	}

	public int getLanderelPlayerCacheGrayType() {
		return (Integer) getParam(TVGUOPLAYERCACHE_GRAY_TYPE, 0);
	}

	public void setLanderelPlayerCacheGrayPeriod(String landerelPlayerCacheGrayPeriod) {
		setParam(TVGUOPLAYERCACHE_GRAY_PERIOD, landerelPlayerCacheGrayPeriod);
	}

	public String getLanderelPlayerCacheGrayPeriod() {
		return (String) getParam(TVGUOPLAYERCACHE_GRAY_PERIOD, "");
	}

	public void setLanderelVrsGrayStatus(int status) {
		setParam(TVGUOVRS_GRAY_STATUS, status);
	}

	public int getLanderelVrsGrayStatus() {
		return (Integer) getParam(TVGUOVRS_GRAY_STATUS, 0);
	}

	public void setLanderelVrsGrayType(int type) {
		setParam(TVGUOVRS_GRAY_TYPE, type);
	}

	public int getLanderelVrsGrayType() {
		return (Integer) getParam(TVGUOVRS_GRAY_TYPE, 0);
	}

	public void setLanderelVrsGrayPeriod(String period) {
		setParam(TVGUOVRS_GRAY_PERIOD, period);
	}

	public String getLanderelVrsGrayPeriod() {
		return (String) getParam(TVGUOVRS_GRAY_PERIOD, "");
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public boolean getForceFullDownload() {
		return (Boolean) getParam(FORCE_FULLDOWNLOAD, false);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setOpenForOverSeaDebug(boolean value) {
		setParam(OPEN_FOR_OVERSEA_DEBUG, value);
	}

	public boolean getOpenForOverSeaDebug() {
		return (Boolean) getParam(OPEN_FOR_OVERSEA_DEBUG, false);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setTelecomParamDebug(String value) {
		setParam(TELECOM_PARAM_DEBUG, value);
	}

	public String getTelecomParamDebug() {
		return (String) getParam(TELECOM_PARAM_DEBUG, "");
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setIgnoreTvgPlyPlgDownload(boolean value) {
		setParam(IGNORE_TVGPLYPLG_DOWNLOAD, value);
	}

	public boolean getIgnoreTvgPlyPlgDownload() {
		return (Boolean) getParam(IGNORE_TVGPLYPLG_DOWNLOAD, false);
	}

	/**
	 * Each tip getter returns 1 until its setter stores another string; the setters store whatever
	 * string they are given.
	 */
	public String getDolbyTip() {
		return (String) getParam(DOLBY_TIP, "1");
	}

	public void setDolbyTip(String value) {
		setParam(DOLBY_TIP, value);
	}

	public String getEarphoneTip() {
		return (String) getParam(EARPHONE_TIP, "1");
	}

	public void setEarphoneTip(String value) {
		setParam(EARPHONE_TIP, value);
	}

	public String getTencentSeekTip() {
		return (String) getParam(TENCENT_SEEK_TIP, "1");
	}

	public void setTencentSeekTip(String value) {
		setParam(TENCENT_SEEK_TIP, value);
	}

	public String getYoukuStopTip() {
		return (String) getParam(YOUKU_STOP_TIP, "1");
	}

	public void setYoukuStopTip(String value) {
		setParam(YOUKU_STOP_TIP, value);
	}

	public String getLetvPauseTip() {
		return (String) getParam(LETV_PAUSE_TIP, "1");
	}

	public void setLetvPauseTip(String value) {
		setParam(LETV_PAUSE_TIP, value);
	}

	public String getAppHistoryTip() {
		return (String) getParam(APP_HISTORY_TIP, "1");
	}

	public void setAppHistoryTip(String value) {
		setParam(APP_HISTORY_TIP, value);
	}

	public String getPlaySpeedTip() {
		return (String) getParam(PLAY_SPEED_TIP, "1");
	}

	public void setPlaySpeedTip(String value) {
		setParam(PLAY_SPEED_TIP, value);
	}

	/**
	 * String defaulting to empty, under landerel_device_id.
	 */
	public void setDeviceID(String value) {
		setParam(DEVICE_ID, value);
	}

	public String getDeviceID() {
		return (String) getParam(DEVICE_ID, "");
	}

	/**
	 * Protected, like the getter below; the value defaults to empty.
	 */
	protected void setChannel(String value) {
		setParam(CHANNEL, value);
	}

	protected String getChannel() {
		return (String) getParam(CHANNEL, "");
	}

	/**
	 * Player config accessors store booleans that read as false while unset.
	 */
	public void setPlayerConfigIjk(boolean value) {
		setParam(PLAYER_CONFIG_IJK, value);
	}

	public boolean getPlayerConfigIjk() {
		return (Boolean) getParam(PLAYER_CONFIG_IJK, false);
	}

	public void setPlayerConfigMultiPlayer(boolean value) {
		setParam(PLAYER_CONFIG_MULTIPLAYER, value);
	}

	public boolean getPlayerConfigMultiPlayer() {
		return (Boolean) getParam(PLAYER_CONFIG_MULTIPLAYER, false);
	}

	public void setPlayerConfigNoCover(boolean value) {
		setParam(PLAYER_CONFIG_NOCOVER, value);
	}

	public boolean getPlayerConfigNoCover() {
		return (Boolean) getParam(PLAYER_CONFIG_NOCOVER, false);
	}

	public void setPlayerConfig4K(boolean value) {
		setParam(PLAYER_CONFIG_4K, value);
	}

	public boolean getPlayerConfig4K() {
		return (Boolean) getParam(PLAYER_CONFIG_4K, false);
	}

	public void setMirrorQuality(int value) {
		setParam(MIRROR_QUALITY, value);
	}

	/**
	 * The caller's default is returned only while no quality has been stored. The same holds for
	 * getLandeRelAuthStatus and getPowerDanger4kTip.
	 */
	public int getMirrorQuality(int defaultQuality) {
		return (Integer) getParam(MIRROR_QUALITY, defaultQuality);
	}

	/**
	 * Boolean stored directly under its key.
	 */
	public void setSignatureCheckEnable(boolean value) {
		setParam(SIGNATURE_CHECK_ENABLE, value);
	}

	/**
	 * Reads as true while unset, unlike most flags here.
	 */
	public boolean getSignatureCheckEnable() {
		return (Boolean) getParam(SIGNATURE_CHECK_ENABLE, true);
	}

	public String getUserQLSAcce() {
		return (String) getParam(USE_QLSACCE, "");
	}

	public void setUserQLSAcce(String value) {
		setParam(USE_QLSACCE, value);
	}

	/**
	 * Listeners attach to the shared handle, so they fire for commits made through setParam and
	 * removeParam under any key in this file.
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * The same listener object passed to register must be passed here for it to be removed.
	 */
	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Boolean stored directly under its key.
	 */
	public void setSkipPumaWhitelist(boolean enable) {
		setParam(SKIP_PUMA_WHITELIST, enable);
	}

	public boolean getSkipPumaWhitelist() {
		return (Boolean) getParam(SKIP_PUMA_WHITELIST, false);
	}

	public void setEnableH265BitStream(boolean enable) {
		setParam(ENABLE_H265_BITSTREAM, enable);
	}

	public boolean isEnableH265BitStream() {
		return (Boolean) getParam(ENABLE_H265_BITSTREAM, false);
	}

	public void setEvaluationMode(boolean enable) {
		setParam(EVALUATION_MODE, enable);
	}

	public boolean isEvaluationMode() {
		return (Boolean) getParam(EVALUATION_MODE, false);
	}

	public void setP2pManualMode(boolean enable) {
		setParam(P2P_MANUAL_MODE, enable);
	}

	public boolean isP2pManualMode() {
		return (Boolean) getParam(P2P_MANUAL_MODE, false);
	}

	public void setEnableTextureView(boolean enable) {
		setParam(ENABLE_TEXTURE_VIEW, enable);
	}

	public boolean isEnableTextureView() {
		return (Boolean) getParam(ENABLE_TEXTURE_VIEW, false);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setCloudRemoteMode(String mode) {
		setParam(CLOUD_REMOTE_MODE, mode);
	}

	public String getCloudRemoteMode() {
		return (String) getParam(CLOUD_REMOTE_MODE, "");
	}

	public void setCloudErrorInfo(String value) {
		setParam(CLOUD_ERROR_INFO, value);
	}

	public String getCloudErrorInfo() {
		return (String) getParam(CLOUD_ERROR_INFO, "");
	}

	/**
	 * Boolean stored directly under its key.
	 */
	public void setIqiyiDanmuSwitch(boolean value) {
		setParam(IQIYI_DANMU_SWITCH, value);
	}

	public boolean getIqiyiDanmuSwitch() {
		return (Boolean) getParam(IQIYI_DANMU_SWITCH, false);
	}

	public void setBiliDanmuSwitch(boolean value) {
		setParam(BILI_DANMU_SWITCH, value);
	}

	/**
	 * Reads as true while unset; the acfun and general danmaku switches do the same.
	 */
	public boolean getBiliDanmuSwitch() {
		return (Boolean) getParam(BILI_DANMU_SWITCH, true);
	}

	public void setAcFunDanmuSwitch(boolean value) {
		setParam(ACFUN_DANMU_SWITCH, value);
	}

	public boolean getAcFunDanmuSwitch() {
		return (Boolean) getParam(ACFUN_DANMU_SWITCH, true);
	}

	public boolean getDebugWindowSwitch() {
		return (Boolean) getParam(DEBUG_WINDOW_SWITCH, false);
	}

	public void setDanmakuSwitch(boolean switchStatus) {
		setParam(DANMAKU_SWITCH, switchStatus);
	}

	public boolean getDanmakuSwitch() {
		return (Boolean) getParam(DANMAKU_SWITCH, true);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setLandeRelAuth(String value) {
		setParam(LANDEREL_AUTH, value);
	}

	public String getLandeRelAuth() {
		return (String) getParam(LANDEREL_AUTH, "");
	}

	public void setLandeRelAuthTime(long value) {
		setParam(LANDEREL_AUTH_TIME, value);
	}

	public long getLandeRelAuthTime() {
		// The default must be the Long literal 0L. A plain 0 would box to Integer, select getInt,
		// and throw ClassCastException once setLandeRelAuthTime has stored a long.
		return (Long) getParam(LANDEREL_AUTH_TIME, 0L);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setLandeRelAuthBanned(boolean value) {
		setParam(LANDEREL_AUTH_BANNED, value);
    }

	public boolean getLandeRelAuthBanned() {
		return (Boolean) getParam(LANDEREL_AUTH_BANNED, false);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setVoiceQRAuth(String value) {
		setParam(VOICE_QR_AUTH, value);
	}

	public String getVoiceQRAuth() {
		return (String) getParam(VOICE_QR_AUTH, "");
	}

	public void setVoiceQRAuthTime(long value) {
		setParam(VOICE_QR_AUTH_TIME, value);
	}

	/**
	 * Read with a Long default for the same reason as getLandeRelAuthTime.
	 */
	public long getVoiceQRAuthTime() {
		return (Long) getParam(VOICE_QR_AUTH_TIME, 0L);
	}

	/**
	 * String defaulting to empty.
	 */
	public void setProtocolForbid(String value) {
		setParam(PROTOCOL_FORBID, value);
	}

	public String getProtocolForbid() {
		return (String) getParam(PROTOCOL_FORBID, "");
	}

	public void setProtocolWhiteList(String value) {
		setParam(PROTOCOL_WHITE_LIST, value);
	}

	public String getProtocolWhiteList() {
		return (String) getParam(PROTOCOL_WHITE_LIST, "");
	}

	public void setNetLive(String value) {
		setParam(NET_LIVE, value);
	}

	public String getNetLive() {
		// Returns the three-name comma-separated default while nothing is stored.
		return (String) getParam(NET_LIVE, "zhibo,wolive,wovideo");
	}

	/**
	 * Stored as a float, so the getter must keep a Float default; a double literal such as 1.0
	 * would match no branch in getParam.
	 */
	public void setVideoSpeed(float value) {
		setParam(VIDEO_SPEED, value);
	}

	/**
	 * Reads as 1.0 while unset.
	 */
	public float getVideoSpeed() {
		return (Float) getParam(VIDEO_SPEED, 1.0f);
	}

	public void setLandeRelAuthStatus(int value) {
		setParam(LANDEREL_AUTH_STATUS, value);
	}

	public int getLandeRelAuthStatus(int defaultValue) {
		return (Integer) getParam(LANDEREL_AUTH_STATUS, defaultValue);
	}

	/**
	 * Boolean; the getter below takes its default from the caller.
	 */
	public void setPowerDanger4kTip(boolean value) {
		setParam(POWER_DANGER_4K_TIP, value);
	}

	public boolean getPowerDanger4kTip(boolean defaultValue) {
		return (Boolean) getParam(POWER_DANGER_4K_TIP, defaultValue);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void set4KForceOpen(boolean value) {
		setParam(TV_4K_FORCEOPEN, value);
	}

	public boolean get4KForceOpen() {
		return (Boolean) getParam(TV_4K_FORCEOPEN, false);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public boolean getDanmuToastShowedFlag() {
		return (Boolean) getParam(DANMU_TOAST_SHOWED, false);
	}

	public void setDanmuToastShowedFlag(boolean value) {
		setParam(DANMU_TOAST_SHOWED, value);
	}

	/**
	 * Stored as given; only the getter supplies the five-field default.
	 */
	public void setMobileTraffic(String value) {
		setParam(MOBILE_TRAFFIC, value);
	}

	public String getMobileTraffic() {
		// Returns the fixed pipe-separated default while nothing is stored.
		return (String) getParam(MOBILE_TRAFFIC, "1970|1|1|0|0");
	}

	public void setLastAuthCookie(String value) {
		setParam(LAST_AUTH_COOKIE, value);
	}

	public String getLastAuthCookie() {
		return (String) getParam(LAST_AUTH_COOKIE, "");
	}

	public void setMobileStartDef(int defValue) {
		setParam(MOBILE_START_DEF, defValue);
	}

	/**
	 * Reads as 2 while unset, the same fallback that getCloudDefination uses.
	 */
	public int getMobileStartDef() {
		return (Integer) getParam(MOBILE_START_DEF, 2);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setWifiDisplayed(boolean value) {
		setParam(WIFI_DISPLAYED, value);
	}

	public boolean getWifiDisplayed() {
		return (Boolean) getParam(WIFI_DISPLAYED, false);
	}

	public String getDmrServerName() {
		return (String) getParam(DMR_SERVER_NAME, "");
	}

	public void setDmrServerName(String value) {
		setParam(DMR_SERVER_NAME, value);
	}

	/**
	 * Kept as a string that reads as 0 while unset, so callers must parse it themselves.
	 */
	public String getAppMillis() {
		return (String) getParam(APP_MILLIS, "0");
	}

	public void setAppMillis(String value) {
		setParam(APP_MILLIS, value);
	}

	/**
	 * The update log version and the update log are strings defaulting to empty.
	 */
	public String getUpdateLogVersion() {
		return (String) getParam(UPDATE_LOG_VERSION, "");
	}

	public void setUpdateLogVersion(String value) {
		setParam(UPDATE_LOG_VERSION, value);
	}

	public String getUpdateLog() {
		return (String) getParam(UPDATE_LOG, "");
	}

	public void setUpdateLog(String value) {
		setParam(UPDATE_LOG, value);
	}

	public String getAppVersion(Context context) {
		return (String) getParam(APP_VERSION, "");
	}

	public void setAppVersion(Context context, String value) {
		setParam(APP_VERSION, value);
	}

	/**
	 * Boolean stored under the oat_trigger key string; reads as false while unset.
	 */
	public boolean getOtaTrigger(Context context) {
		return (Boolean) getParam(OTA_TRIGGER, false);
	}

	public void setOtaTrigger(Context context, boolean value) {
		setParam(OTA_TRIGGER, value);
	}

	/**
	 * Boolean that reads as false while unset.
	 */
	public void setIsHDMIInOutput(boolean isHDMIIn) {
		setParam(HDMI_IN_OUTPUT, isHDMIIn);
	}

	public boolean getIsHDMIInOutput() {
		return (Boolean) getParam(HDMI_IN_OUTPUT, false);
	}
}
