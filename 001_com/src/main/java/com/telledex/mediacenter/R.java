package com.telledex.mediacenter;

public final class R {
	public static final class styleable {
		/**
		 * Attributes that can be used with a GifView.
		 * 
		 * @see #GifView_gif
		 * @see #GifView_paused
		 */
		public static final int[] GifView = { 0x7f010009, 0x7f01000a };
		public static final int GifView_gif = 0;
		public static final int GifView_paused = 1;

		/**
		 * Attributes that can be used with a LyricView.
		 * 
		 * @see #LyricView_drawSongInfo
		 * @see #LyricView_focusTextColor
		 * @see #LyricView_highlightTextColor
		 * @see #LyricView_lyricTextSize
		 * @see #LyricView_normalTextColor
		 * @see #LyricView_verticalSpace
		 */
		public static final int[] LyricView = { 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013 };
		public static final int LyricView_drawSongInfo = 5;
		public static final int LyricView_focusTextColor = 1;
		public static final int LyricView_highlightTextColor = 2;
		public static final int LyricView_lyricTextSize = 3;
		public static final int LyricView_normalTextColor = 0;
		public static final int LyricView_verticalSpace = 4;

		/**
		 * Attributes that can be used with a SineWave.
		 * 
		 * @see #SineWave_SineWave_horizontal_speed
		 * @see #SineWave_SineWave_max_value
		 * @see #SineWave_SineWave_min_amplitude
		 * @see #SineWave_SineWave_vertical_restore_speed
		 * @see #SineWave_SineWave_vertical_speed
		 * @see #SineWave_SineWave_wave_color
		 * @see #SineWave_SineWave_wave_period
		 */
		public static final int[] SineWave = { 0x7f010014, 0x7f010015,
				0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a };
		public static final int SineWave_SineWave_horizontal_speed = 4;
		public static final int SineWave_SineWave_max_value = 1;
		public static final int SineWave_SineWave_min_amplitude = 3;
		public static final int SineWave_SineWave_vertical_restore_speed = 6;
		public static final int SineWave_SineWave_vertical_speed = 5;
		public static final int SineWave_SineWave_wave_color = 0;
		public static final int SineWave_SineWave_wave_period = 2;

		/**
		 * Attributes that can be used with a roundrect_progressbar.
		 * 
		 * @see #roundrect_progressbar_background_bar_color
		 * @see #roundrect_progressbar_main_bar_color
		 * @see #roundrect_progressbar_main_bar_gradient_width
		 * @see #roundrect_progressbar_main_bar_head_color
		 * @see #roundrect_progressbar_main_bar_tail_color
		 * @see #roundrect_progressbar_max
		 * @see #roundrect_progressbar_secondary_bar_color
		 */
		public static final int[] roundrect_progressbar = { 0x7f01001f,
				0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
				0x7f010025 };
		public static final int roundrect_progressbar_background_bar_color = 1;
		public static final int roundrect_progressbar_main_bar_color = 3;
		public static final int roundrect_progressbar_main_bar_gradient_width = 6;
		public static final int roundrect_progressbar_main_bar_head_color = 5;
		public static final int roundrect_progressbar_main_bar_tail_color = 4;
		public static final int roundrect_progressbar_max = 0;
		public static final int roundrect_progressbar_secondary_bar_color = 2;
	};

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;

		public static final int AppTheme = 0x7f070003;

		public static final int FloatDialog = 0x7f070004;

		public static final int NoAnimationTheme = 0x7f070006;

		public static final int NoAnimation = 0x7f070005;

		public static final int debug_dialog_hw_test = 0x7f070009;

		public static final int error_dialog = 0x7f07000a;

		public static final int music_dialog = 0x7f07000b;

		public static final int video_list_dialog = 0x7f07000c;

	}

	public static final class string {
		public static final int ClickToStart = 0x7f08018f;
		public static final int ClickToStop = 0x7f080190;
		public static final int Record = 0x7f080191;
		public static final int action_settings = 0x7f080192;
		public static final int ai_album_episode_prompt_info;
		public static final int ai_back;
		public static final int ai_command_no_video;
		public static final int ai_command_not_support;
		public static final int ai_episode_all_released;
		public static final int ai_episode_recent_update;
		public static final int ai_next_page;
		public static final int ai_previous_page = 0x7f080020;
		public static final int ai_quot_content;
		public static final int ai_second_item;
		public static final int ai_suggestion = 0x7f080023;
		public static final int airplay_skipstop_tip;
		public static final int airplay_stop_tip;
		public static final int app_name = 0x7f080001;
		public static final int app_name_cmcc_app = 0x7f080026;
		public static final int app_name_dongle = 0x7f080027;
		public static final int app_name_dongle_cmcc = 0x7f080028;
		public static final int app_name_guoguo = 0x7f080029;
		public static final int app_remote_off;
		public static final int app_remote_on;
		public static final int audio_bypass_app = 0x7f08002d;
		public static final int audio_bypass_tip;
		public static final int audio_earphone_app;
		public static final int audio_replace_earphone;
		public static final int cache_error_forbidden;
		public static final int cache_error_forbiddenorunknown;
		public static final int cache_error_nonet;
		public static final int cache_error_nospace;
		public static final int cache_error_unknown;
		public static final int cancel4kopen;
		public static final int carrier_aptg = 0x7f08003d;
		public static final int carrier_cht = 0x7f08003e;
		public static final int carrier_cmcc = 0x7f08003f;
		public static final int carrier_ctcc = 0x7f080040;
		public static final int carrier_cuuc = 0x7f080041;
		public static final int carrier_fet = 0x7f080042;
		public static final int carrier_tstar = 0x7f080043;
		public static final int carrier_twn = 0x7f080044;
		public static final int cec_off;
		public static final int cec_on;
		public static final int change_customstream_complete_tip;
		public static final int change_customstream_failed_tip;
		public static final int change_customstream_tip;
		public static final int change_definition_complete_tip;
		public static final int change_definition_failed_tip;
		public static final int change_definition_tip;
		public static final int change_definition_with_video_size_tip;
		public static final int change_dolby_complete_tip;
		public static final int change_dolby_tip;
		public static final int customstream_name;
		public static final int danmaku_hide;
		public static final int danmaku_in_low_rate_tip;
		public static final int danmaku_loaded;
		public static final int danmaku_not_found;
		public static final int day_text;
		public static final int default_album_name;
		public static final int default_dongle_name_format = 0x7f08005b;
		public static final int default_song_title;
		public static final int default_landerel_name = 0x7f08005d;
		public static final int definition_1080p = 0x7f08005e;
		public static final int definition_1080p_dolby;
		public static final int definition_1080p_hvc;
		public static final int definition_1080p_qiyi;
		public static final int definition_4k = 0x7f080062;
		public static final int definition_4k_dolby;
		public static final int definition_4k_hvc;
		public static final int definition_4k_qiyi;
		public static final int definition_720p = 0x7f080066;
		public static final int definition_720p_dolby;
		public static final int definition_720p_hvc;
		public static final int definition_720p_qiyi;
		public static final int definition_blueray;
		public static final int definition_high;
		public static final int definition_high_dolby;
		public static final int definition_high_hvc;
		public static final int definition_high_qiyi;
		public static final int definition_name = 0x7f08006f;
		public static final int definition_origin;
		public static final int definition_rapid;
		public static final int definition_rapid_hvc;
		public static final int definition_rapid_qiyi;
		public static final int definition_smooth;
		public static final int definition_smooth_hvc;
		public static final int definition_smooth_qiyi;
		public static final int definition_standard;
		public static final int definition_super;
		public static final int definition_super_dolby;
		public static final int definition_super_qiyi;
		public static final int devices_num_limit_tip;
		public static final int disable;
		public static final int dolby_disable_earphone;
		public static final int dolby_disable_soundeffect;
		public static final int dolby_disable_speedup;
		public static final int dongle_feedback_reporting;
		public static final int dongle_mobiledata_unactived;
		public static final int dongle_ota_updating;
		public static final int dongle_vip_authing;
		public static final int double_back_exit_tips;
		public static final int earphone_disable_dolby;
		public static final int earphone_disable_soundeffect;
		public static final int earphone_disable_speedup = 0x7f08008b;
		public static final int earphone_novolume;
		public static final int earphone_started;
		public static final int earphone_sync_fail;
		public static final int earphone_synced;
		public static final int earphone_underrun;
		public static final int enable;
		public static final int evaluation_mode_disabled;
		public static final int evaluation_mode_enabled;
		public static final int force4kopen;
		public static final int force_qiyi_player_disable;
		public static final int force_qiyi_player_enable;
		public static final int hello_world = 0x7f080193;
		public static final int hotfix_server_url_change;
		public static final int load_picture_error;
		public static final int loading_4g_mode_tip;
		public static final int loading_cache_tip;
		public static final int loading_change_auto;
		public static final int loading_change_live_channel;
		public static final int loading_change_live_channel_with_title;
		public static final int loading_coupon_used;
		public static final int loading_coupon_used_with_title;
		public static final int loading_hotspot_tip;
		public static final int loading_init;
		public static final int loading_msg = 0x7f0800af;
		public static final int loading_prepare_source_airplay;
		public static final int loading_prepare_source_cache;
		public static final int loading_prepare_source_dlna;
		public static final int loading_prepare_source_iqiyi;
		public static final int loading_prepare_source_net;
		public static final int loading_prepare_tip;
		public static final int loading_speed;
		public static final int loading_speed_sample;
		public static final int manual_p2p_disenable;
		public static final int manual_p2p_enable;
		public static final int manual_p2p_selfcontrol;
		public static final int mirror_earphone_app;
		public static final int mirror_flip_failed_tip;
		public static final int mirror_not_supported;
		public static final int mirror_replace_earphone;
		public static final int mobile_traffic_first_tip1;
		public static final int mobile_traffic_first_tip2;
		public static final int mobile_traffic_over_tip;
		public static final int mobtraf_threshold_tip;
		public static final int mobtraf_threshold_tip2;
		public static final int month_text;
		public static final int musicWindow_default_name = 0x7f0800cd;
		public static final int musicWindow_no_info = 0x7f0800ce;
		public static final int music_lyric_album = 0x7f0800cf;
		public static final int music_lyric_artist = 0x7f0800d0;
		public static final int next_video_tip;
		public static final int next_video_tip_no_name;
		public static final int no_lyric;
		public static final int notify_display_title;
		public static final int notify_display_title_none;
		public static final int open_for_oversea_disenable;
		public static final int open_for_oversea_enable;
		public static final int or_controller;
		public static final int phone_msg_app_version_low;
		public static final int phone_msg_hdmiin_not_available;
		public static final int phone_msg_hdmiin_switch_fail;
		public static final int phone_msg_hdmiin_switch_success;
		public static final int phone_msg_nodolby_source;
		public static final int phone_msg_nodolby_video;
		public static final int phone_msg_not_supported;
		public static final int phone_msg_password_invalid;
		public static final int phone_msg_playing_noresume;
		public static final int phone_msg_set_hdmi_failed;
		public static final int phone_msg_set_wifidisplay_failed;
		public static final int phone_msg_wrong_action;
		public static final int phone_msg_wrong_qimo;
		public static final int picture_loading;
		public static final int power_danger_4k_tip;
		public static final int promotion_countdown_dismiss;
		public static final int protocol_forbid_tip;
		public static final int qiyi_compatplayer_disenable;
		public static final int qiyi_compatplayer_enable;
		public static final int qls_acce_disable;
		public static final int qls_acce_enable;
		public static final int qls_acce_restore;
		public static final int res_dimen = 0x7f080000;
		public static final int screen_capture = 0x7f0800f8;
		public static final int seek_control_off;
		public static final int seek_control_on;
		public static final int sound_effect_default;
		public static final int sound_effect_disabled = 0x7f0800ff;
		public static final int sound_effect_enabled;
		public static final int sound_effect_id0;
		public static final int sound_effect_id1;
		public static final int sound_effect_id2;
		public static final int sound_effect_id3;
		public static final int sound_effect_id4;
		public static final int soundeffect_disable_dolby;
		public static final int soundeffect_disable_earphone;
		public static final int speedup_disable_dolby;
		public static final int speedup_disable_earphone = 0x7f080109;
		public static final int telecom_param;
		public static final int textureview_disable;
		public static final int textureview_enable;
		public static final int today_text;
		public static final int tomonth_text;
		public static final int landerel_player_disenable;
		public static final int landerel_player_enable;
		public static final int landerel_server_url_change;
		public static final int tvguoapi_server_url_change;
		public static final int video_3d_play_tip;
		public static final int video_audio_track_changed_failed_tip;
		public static final int video_audio_track_changed_tip;
		public static final int video_audio_track_changing_tip;
		public static final int video_baiduyun_origin_error;
		public static final int video_cant_play_reason_copyright;
		public static final int video_cant_play_reason_copyright_area;
		public static final int video_cant_play_this_video;
		public static final int video_coupon_used_tip;
		public static final int video_end_watch_ta_tip;
		public static final int video_episode_countdown_last_tip;
		public static final int video_episode_countdown_off_tip;
		public static final int video_episode_countdown_on_tip;
		public static final int video_episode_countdown_quit_tip;
		public static final int video_erroe_net_is_not_connect_to_server;
		public static final int video_error;
		public static final int video_error_bili_not_vip;
		public static final int video_error_code;
		public static final int video_error_low_4g_error_tip;
		public static final int video_error_no_candidate;
		public static final int video_error_offline;
		public static final int video_error_qr_login;
		public static final int video_error_qr_login_error;
		public static final int video_error_series_index;
		public static final int video_error_try_other;
		public static final int video_error_vip_singlepay_sub_tip;
		public static final int video_error_vip_singlepay_tip;
		public static final int video_error_vip_ticket_iqiyi_sub_tip;
		public static final int video_error_vip_ticket_tip;
		public static final int video_error_vip_ticket_landerel_sub_tip;
		public static final int video_error_vip_tip;
		public static final int video_error_vip_tip_without_preview;
		public static final int video_externalapk_error;
		public static final int video_format_unsupported;
		public static final int video_inittime = 0x7f08013e;
		public static final int video_internal_vip_error;
		public static final int video_live_error_no_candidate;
		public static final int video_live_error_try_other;
		public static final int video_live_route_change_failed_tip;
		public static final int video_live_route_changed_tip;
		public static final int video_live_route_changing_tip;
		public static final int video_live_stoped;
		public static final int video_low_tvg_app_ver;
		public static final int video_offline_cache_finish_tip;
		public static final int video_offline_cache_start_tip;
		public static final int video_oldqimo_tip;
		public static final int video_play_mode_changed_to_normal_tip;
		public static final int video_play_mode_changed_to_single_loop_tip;
		public static final int video_play_speed_changed_tip;
		public static final int video_preview_tip;
		public static final int video_preview_tip_fullpay;
		public static final int video_preview_tip_singlepay;
		public static final int video_preview_tip_ticket;
		public static final int video_provider_acfun;
		public static final int video_provider_baiduyun;
		public static final int video_provider_bilibili;
		public static final int video_provider_cbox;
		public static final int video_provider_hanjutv;
		public static final int video_provider_iqiyi;
		public static final int video_provider_jiliguala;
		public static final int video_provider_letv;
		public static final int video_provider_letvsport;
		public static final int video_provider_local;
		public static final int video_provider_lovev;
		public static final int video_provider_mgtv;
		public static final int video_provider_pandatv;
		public static final int video_provider_pptv;
		public static final int video_provider_renrentv;
		public static final int video_provider_sohu;
		public static final int video_provider_tencent;
		public static final int video_provider_tudou;
		public static final int video_provider_wovideo;
		public static final int video_provider_youku;
		public static final int video_provider_zhibo;
		public static final int video_remote_auto_forbid_control_tip;
		public static final int video_remote_auto_forbid_exit_tip;
		public static final int video_remote_auto_forbid_seek_tip;
		public static final int video_remote_auto_forbid_volume_tip;
		public static final int video_remote_forbid_control_tip;
		public static final int video_remote_forbid_exit_tip;
		public static final int video_remote_forbid_seek_tip;
		public static final int video_remote_forbid_volume_tip;
		public static final int video_size_notify_tip;
		public static final int video_skip_head_and_tail_off_tip;
		public static final int video_skip_head_and_tail_on_tip;
		public static final int video_source_forbidden;
		public static final int video_speed_tip;
		public static final int video_start_watch_ta_tip;
		public static final int video_stuck_baiduyun_origin_tip;
		public static final int video_stuck_has_lower_def_tip;
		public static final int video_stuck_tip;
		public static final int video_subtitle_backward_tip;
		public static final int video_subtitle_forward_tip;
		public static final int video_subtitle_hide_tip;
		public static final int video_subtitle_reset_tip;
		public static final int video_subtitle_show_tip;
		public static final int video_subtitle_switched_tip;
		public static final int video_timeseparate = 0x7f08017d;
		public static final int video_voice_qr_used_tip;
		public static final int video_wlan_abnormal;
		public static final int video_xubo;
		public static final int voice_cmd_fail_ai_tip;
		public static final int voice_cmd_succ_ai_tip;
		public static final int vol_control_off;
		public static final int vol_control_on;
		public static final int wifidisplay_disable_video = 0x7f080186;
		public static final int wifidisplay_firsttime = 0x7f080187;
		public static final int wifidisplay_forbid_in_4G_mode;
		public static final int wifidisplay_forbid_in_hotel_mode;
		public static final int wifidisplay_playing = 0x7f08018a;
		public static final int wifidisplay_replace_earphone = 0x7f08018b;
		public static final int wifidisplay_start = 0x7f08018c;
		public static final int will_end_tip;

	}
}
