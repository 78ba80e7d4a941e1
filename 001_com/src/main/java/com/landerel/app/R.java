package com.landerel.app;

public final class R {


	public static final class styleable {
		public static final int CircleIndicator_ci_width = 0;
		public static final int CircleIndicator_ci_height = 1;
		public static final int CircleIndicator_ci_margin = 2;
		public static final int CircleIndicator_ci_animator = 3;
		public static final int CircleIndicator_ci_animator_reverse = 4;
		public static final int CircleIndicator_ci_drawable = 5;
		public static final int CircleIndicator_ci_drawable_unselected = 6;
		public static final int CircleIndicator_ci_orientation = 7;
		public static final int CircleIndicator_ci_gravity = 8;
		public static final int[] CircleIndicator = { 0x7f010000,
				0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
				0x7f010006, 0x7f010007, 0x7f010008 };
		public static final int GifView_gif = 0;
		public static final int GifView_paused = 1;
		public static final int[] GifView = { 0x7f010009, 0x7f01000a };
		public static final int InfiniteGallery_item_width = 0;
		public static final int InfiniteGallery_item_height = 1;
		public static final int InfiniteGallery_autoSwitchInterval = 2;
		public static final int[] InfiniteGallery = { 0x7f01000b,
				0x7f01000c, 0x7f01000d };
		public static final int LyricView_normalTextColor = 0;
		public static final int LyricView_focusTextColor = 1;
		public static final int LyricView_highlightTextColor = 2;
		public static final int LyricView_lyricTextSize = 3;
		public static final int LyricView_verticalSpace = 4;
		public static final int LyricView_drawSongInfo = 5;
		public static final int[] LyricView = { 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013 };
		public static final int SineWave_SineWave_wave_color = 0;
		public static final int SineWave_SineWave_max_value = 1;
		public static final int SineWave_SineWave_wave_period = 2;
		public static final int SineWave_SineWave_min_amplitude = 3;
		public static final int SineWave_SineWave_horizontal_speed = 4;
		public static final int SineWave_SineWave_vertical_speed = 5;
		public static final int SineWave_SineWave_vertical_restore_speed = 6;
		public static final int[] SineWave = { 0x7f010014, 0x7f010015,
				0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a };
		public static final int TvSwitchButton_thumbColor = 0;
		public static final int TvSwitchButton_backgroundColor = 1;
		public static final int TvSwitchButton_textOn = 2;
		public static final int TvSwitchButton_textOff = 3;
		public static final int[] TvSwitchButton = { 0x7f01001b,
				0x7f01001c, 0x7f01001d, 0x7f01001e };
		public static final int roundrect_progressbar_max = 0;
		public static final int roundrect_progressbar_background_bar_color = 1;
		public static final int roundrect_progressbar_secondary_bar_color = 2;
		public static final int roundrect_progressbar_main_bar_color = 3;
		public static final int roundrect_progressbar_main_bar_tail_color = 4;
		public static final int roundrect_progressbar_main_bar_head_color = 5;
		public static final int roundrect_progressbar_main_bar_gradient_width = 6;
		public static final int[] roundrect_progressbar = { 0x7f01001f,
				0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025 };
	}
	
	
	public static final class style
	{
		public static final int AppBase = 2131165185;
		public static final int AppBaseTheme = 2131165184;
		public static final int AppBase_Scrub = 2131165186;
		public static final int AppTheme = 2131165187;
		public static final int FloatDialog = 2131165188;
		public static final int NoAnimation = 2131165189;
		public static final int NoAnimationTheme = 2131165190;
		public static final int SplashTheme = 2131165191;
		public static final int ThemeZoom = 2131165192;
		public static final int debug_dialog_hw_test = 2131165193;
		public static final int error_dialog = 2131165194;
		public static final int music_dialog = 2131165195;
		public static final int video_list_dialog = 2131165196;
		
		
	}

}
