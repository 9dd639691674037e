package com.evveno.app;

/** Constantes de recursos usadas por la capa nativa. */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230889;
        public static int ic_launcher_foreground = 2131230890;
        public static int splash = 2131230973;
        public static int splash_centered = 2131230974;

        private drawable() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296573;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class raw {
        public static int evveno_alarm = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886146;
        public static int gcm_defaultSenderId = 2131886162;
        public static int google_api_key = 2131886166;
        public static int google_app_id = 2131886167;
        public static int google_crash_reporting_api_key = 2131886168;
        public static int google_storage_bucket = 2131886169;
        public static int package_name = 2131886279;
        public static int project_id = 2131886286;
        public static int title_activity_main = 2131886296;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951625;
        public static int AppTheme_NoActionBar = 2131951627;
        public static int AppTheme_NoActionBarLaunch = 2131951628;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int file_paths = 2132082689;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099758;
        public static int notification_accent = 2131100382;
        public static int splash_background = 2131100399;

        private color() {
        }
    }
}
