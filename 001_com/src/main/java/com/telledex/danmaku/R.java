package com.telledex.danmaku;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837568;
        public static final int landerel_toast_bg = 2130837629;
    }

    public static final class id {
        public static final int landerel_toast = 2131427517;
    }

    public static final class layout {
        public static final int landerel_toast = 2130903067;
    }

    public static final class string {
        public static final int app_name = 2131230721;
        public static final int app_name_cmcc_app = 2131230758;
        public static final int app_name_dongle = 2131230759;
        public static final int app_name_dongle_cmcc = 2131230760;
        public static final int app_name_guoguo = 2131230761;
        public static final int carrier_aptg = 2131230781;
        public static final int carrier_cht = 2131230782;
        public static final int carrier_cmcc = 2131230783;
        public static final int carrier_ctcc = 2131230784;
        public static final int carrier_cuuc = 2131230785;
        public static final int carrier_fet = 2131230786;
        public static final int carrier_tstar = 2131230787;
        public static final int carrier_twn = 2131230788;
        public static final int default_dongle_name_format = 2131230811;
        public static final int default_landerel_name = 2131230813;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165187;
    }
}
