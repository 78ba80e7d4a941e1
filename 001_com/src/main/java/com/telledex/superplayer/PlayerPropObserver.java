/*
 * Defines the shared vocabulary of the player's state store: enums for the values some properties
 * hold, and string keys under which the modules publish and read those values in a StateProperties
 * instance. Keys are grouped by prefix: v_ for video, i_ for image, a_ for audio and m_ for
 * mirror. A few keys have no prefix, such as work_mode, next_mode and acount_type. A setter and an
 * observer only meet if they use the same key string, so the string value of a constant matters,
 * not its name.
 */
package com.telledex.superplayer;

import com.telledex.tvguotools.util.StateProperties;

/**
 * Extends the StateProperties observer type, so an implementer can act as a property observer and
 * also sees every key and enum below without qualifying them; the interface declares no methods of
 * its own.
 */
public interface PlayerPropObserver extends StateProperties.PropObserver {

    /**
     * Value stored under WORK_MODE; PlayerPropStaticAccesser.getWorkMode and
     * SuperPlayerService.getActiveModule both pass IDLE as the default and return it when no store
     * exists, so IDLE also stands for no active module.
     */
    public static enum WorkMode {
        IDLE,
        VIDEO,
        AUDIO,
        IMAGE,
        MIRROR,
        SWITCHING
    }
    /**
     * Lifecycle of a playback, published under V_PLAY_STATE for video and A_PLAY_STATE for audio,
     * per the notes on those keys.
     */
    public static enum PlayState {
        INITIALIZED,
        PREPARING,
        PLAYING,
        BUFFERING,
        PAUSED,
        STOPED,
        ERROR
    }
    /**
     * Values for V_SEEK_EVENT, in the order a seek passes through them: UISEEK_START when the
     * command is issued, then SEEK_START once the core begins, or SEEK_FAIL if the core is still
     * busy with an earlier seek, and finally SEEK_SUCCESS.
     */
    public static enum SeekEvent {
        UISEEK_START,//seek指令被调用，seek pos还没执行
        SEEK_START,  //内核响应，开始seek
        SEEK_FAIL,   //seek指令被响应，内核未响应的情况（内核正在seek中）
        SEEK_SUCCESS //seek成功
    }
    /**
     * Shared by V_DEFINITION_EVENT and V_AUDIO_TRACK_EVENT, so one type reports progress for both
     * definition switches and audio-track switches.
     */
    public static enum ChangeEvent {
        START,       //切换开始
        END,         //切换退出
        FAILED       //切换失败
    }
    /**
     * A resource goes from LOADING either to SHOWING or, when it cannot be loaded, to ERROR.
     */
    public static enum ImageState {
        LOADING,     //加载中
        SHOWING,     //显示中
        ERROR        //错误，资源加载失败
    }
    /**
     * Value type of I_ANIMA_STYLE; NONE means the image changes with no transition.
     */
    public static enum AnimaStyle {
        MOVE_LEFT,   //图片切换效果：向左出去
        MOVE_RIGHT,  //图片切换效果：向右出去
        NONE         //无效切换效果
    }
    /**
     * NULL is the unknown starting value and is distinct from INIT, which marks an empty session;
     * AUTHERROR is a non-member state reached after membership lookup fails.
     */
    public static enum UserState {
        NULL,		//初始化，状态未知
        INIT,		//session状态为空
        AUTHERROR,	//会员获取失败变成的非会员
        FULLPAY,	//全片购买
        SINGLEPAY,	//单片购买
        TICKET		//购买卡券
    }
	public static enum VoicePushState {
        NONE,
        PUSH_SERVICE,
        LANDEREL_APP,
	}
    /**
     * Holds a WorkMode; it is the only key that PlayerPropStaticAccesser and SuperPlayerService
     * read directly, and both fall back to IDLE.
     */
    public static final String WORK_MODE = "work_mode";

    //v_*为video模块私有
    public static final String V_TYPE = "v_type";
    public static final String V_URI = "v_uri";
    public static final String V_TITLE = "v_title";
    public static final String V_PROVIDER = "v_provider";
    public static final String V_SOURCE = "v_source";
    public static final String V_VIDEO_SIZE = "v_video_size";
    public static final String V_AUDIO_SIZE = "v_audio_size";
    public static final String V_CHANNEL_ID = "v_channel_id";
    public static final String V_IS_LIVE = "v_live";
    public static final String V_IS_LIVE_STOPED = "v_is_live_stoped"; //直播是否结束
    public static final String V_PLAY_STATE = "v_play_state";         //值类型：PlayState
    public static final String V_ERROR_INFO = "v_error_info";
    public static final String V_DURATION = "v_duration";
    public static final String V_BUFFERD_POSITION = "v_bufferd_position";
    public static final String V_POSITION = "v_position";
    public static final String V_SEEK_POSITION = "v_seek_position";
    public static final String V_OP_POSITION = "v_op_position";
    public static final String V_ED_POSITION = "v_ed_position";
    /**
     * Carries a controller object rather than plain data, like I_CONTROLLER, A_CONTROLLER and
     * M_CONTROLLER for the other modes.
     */
    public static final String V_CONTROLLER = "v_controller";         //值类型：PlayController
    public static final String V_CACHE = "v_cache";
	public static final String V_OLD_DEFINITION = "v_old_definition";
    public static final String V_DEFINITION = "v_definition";         //值类型：int
    public static final String V_DEFINITION_LIST = "v_definition_list";
    public static final String V_DEFINITION_EVENT = "v_definition_event";//值类型：ChangeEvent
    public static final String V_SEEK_EVENT = "v_seek_event";       //值类型：SeekEvent
    public static final String V_RETRY_TYPE = "v_retry_type";
    public static final String V_SAME_URI_COUNT = "v_same_uri_count";
    /**
     * Each V_NEXT_* key parallels the key without NEXT_ (source, URI, title, provider, ad flag,
     * offline flag and type) but describes the next item, as the V_NEXT_TYPE note states for type.
     */
    public static final String V_NEXT_SOURCE = "v_next_source";
    public static final String V_NEXT_URI = "v_next_uri";
    public static final String V_NEXT_TITLE = "v_next_title";
    public static final String V_NEXT_PROVIDER = "v_next_provider";
    public static final String V_VOICE_CMD_TIP = "v_voice_cmd_tip";   //值类型：型：String
    public static final String V_IS_AD = "v_is_ad";                   //值类型：型：Boolean
    public static final String V_NEXT_IS_AD = "v_next_is_ad";                   //值类型：型：Boolean
    public static final String V_QR_LOGIN_IMAGE = "v_qr_login_image"; //值类型：型：Bitmap
    public static final String V_QR_LOGIN_FAIL = "v_qr_login_fail";   //值类型：型：Bitmap NullObject代表必须显示logo
    public static final String V_COUPON_USED = "v_coupon_used";       //值类型：型：Boolean
    public static final String V_COUPON_USED_TIP = "v_coupon_used_tip";       //值类型：型：String
    public static final String V_HISTORY_TIP = "v_history_tip";       //值类型：型：String
    public static final String V_VOICE_START = "v_voice_start";       //值类型：型：String
    public static final String V_STUCK_TIP = "v_stuck_tip";           //值类型：型：String
    public static final String V_VOICE_QR_USED = "v_voice_qr_used";   //值类型：型：Boolean
    public static final String V_REMOTE_FORBID_TIP = "v_remote_forbid_tip";   //值类型：型：String
    public static final String V_CLOUD_REMOTE_FORBID_TIP = "v_cloud_remote_forbid_tip";   //值类型：型：String
    public static final String V_3D_VIDEO_PLAY_TIP = "v_3d_video_play_tip";   //值类型：型：String
    public static final String V_SUBTITLE_STATE_TIP = "v_subtitle_state_tip";   //值类型：型：String
    public static final String V_SUBTITLE_SWITCHED_TIP = "v_subtitle_switched_tip";   //值类型：型：String
    public static final String V_SUBTITLE_RESET_TIP = "v_subtitle_reset_tip";  //值类型：型：String
    public static final String V_SUBTITLE_OFSSET_TIP = "v_subtitle_offset_tip";  //值类型：型：String
    public static final String V_DANMAKU_TIP = "v_danmaku_tip";       //值类型：型：String
    public static final String V_DANMAKU_FOUND = "v_danmaku_found";     //值类型：型：String
    public static final String V_DANMAKU_VISIBALE = "v_danmaku_visible";       //值类型：型：Boolean
    public static final String V_DANMAKU_SWITCH = "v_danmaku_switch";       //值类型：型：Boolean
    public static final String V_SCREENSHOT = "v_screenshot";         //值类型：Bitmap
    public static final String V_SUBTITLE = "v_subtitle";             //值类型：String
    public static final String V_AUDIO_TRACK = "v_audio_track";
    public static final String V_OLD_AUDIO_TRACK = "v_old_audio_track";
    public static final String V_AUDIO_TRACK_EVENT = "v_audio_track_event";//值类型：ChangeEvent
    public static final String V_PLAY_SPEED = "v_play_speed";
    public static final String V_PLAY_MODE = "v_play_mode";
    public static final String V_WATERMARK_FLAGS = "v_watermark_falgs";
    public static final String V_VIDEO_STRETCH_MODE = "v_video_stretch_mode";
    public static final String V_VIDEO_AREA = "v_video_area";
	public static final String V_FROM_TVGAPP = "v_from_tvgapp";   //值类型：型：String
	public static final String V_FROM_EXTERNAL = "v_from_external";   //值类型：型：String
	public static final String V_IS_PREVIEW = "v_is_preview";   //值类型：型：String
	public static final String V_PREVIEW_TIME = "v_preview_time";   //值类型：型：int，单位time
	public static final String V_IS_OLD_QIMO = "v_is_old_qimo";   //值类型：型：Boolean
    public static final String V_SKIP_OP_ED = "v_skip_op_ed"; //值型：Boolean
    public static final String V_MANUAL_CHANGE_ROUTE_OR_DEF = "v_manual_change_route_or_def"; //值型：Boolean，标志是手动切换还是自动切换

    public static final String V_VIP_TYPE = "v_vip_type";   //值类型：型：int
    
    public static final String V_ROUTE_EVENT = "v_route_event";//值类型：型：int,0开始,1成功,2错误重试
	public static final String V_OFFLINE_CACHE_FINISH = "v_offline_cache_finish";   //值类型：型：int
	public static final String V_OFFLINE = "v_offline";   //值类型：型：boolean
	public static final String V_NEXT_OFFLINE = "v_next_offline";   //值类型：型：boolean
	public static final String V_NEXT_TYPE = "v_next_type";   //值类型：型：type,和V_TYPE一样

    //===========================================================================================

    public static final String I_CONTROLLER = "i_controller";         //值类型：ImageController
    public static final String I_PATH = "i_path";                     //值类型：String
    public static final String I_IMAGE = "i_image";
    public static final String I_ANIMA_STYLE = "i_anima_style";       //值类型：AnimaStyle
    public static final String I_RESIZE_IMAGE = "i_resize_image";
    public static final String I_UPDATE_IMAGE = "i_update_image";
    public static final String I_STATE = "i_state";

    //===========================================================================================

    public static final String A_CONTROLLER = "a_controller";         //值类型：AudioController
    public static final String A_CLIENT_SOURCE = "a_client_source";
    public static final String A_SOURCE = "a_source";
    public static final String A_TITLE = "a_title";
    public static final String A_ALBUM = "a_album";
    public static final String A_ARTIST = "a_artist";
    public static final String A_COVER = "a_cover";                   //值类型：Bitmap
    public static final String A_POSITION = "a_position";
    public static final String A_LYRIC = "a_lyric";
    public static final String A_PLAY_STATE = "a_play_state";         //值类型：PlayState
    public static final String A_ERROR_INFO = "a_error_info";

    //===========================================================================================

    public static final String M_CONTROLLER = "m_controller";         //值类型：MirrorController
    public static final String M_MIRROR_SIZE = "m_mirror_size";
    /**
     * The V_EARPHONE_* keys carry the video prefix although they sit among the mirror keys;
     * observers match on the string, so where they are declared has no effect.
     */
    public static final String V_EARPHONE_ERROR = "v_earphone_error";
    public static final String V_EARPHONE_RESYNC = "v_earphone_resync";
    public static final String V_EARPHONE_UNDERRUN = "v_earphone_underrun";
    public static final String V_EARPHONE_SET_VOLUME = "v_earphone_set_volume";
    public static final String V_EARPHONE_STATE = "v_earphone_state";
    //===========================================================================================
    public static final String NEXT_MODE = "next_mode";//值类型：int
    public static final String V_END_PICTURE = "v_end_picture";//结束画面
    
    /**
     * Two parallel sets, main and backup, each with a user-state key and an is-VIP key.
     */
    public static final String V_BACKUP_USER_STATE= "v_backup_user_state";
    public static final String V_BACKUP_USER_ISVIP = "v_backup_user_isvip";
    public static final String V_MAIN_USER_STATE = "v_main_user_state";
    public static final String V_MAIN_USER_ISVIP = "v_main_user_isvip";
    
	public static final String V_USER_SET_SKIP_HEAD_AND_TAIL = "v_user_set_skip_head_and_tail";
	
	//===========================================================================================
    public static final String ACOUNT_TYPE = "acount_type";          //值类型：int
    public static final String V_EPISODE_COUNTDOWN = "v_episode_countdown";//值类型：int
}
