package com.zenbenia.pos;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034221;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int splash = 2131165439;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689536;
        public static int package_name = 2131689653;
        public static int title_activity_main = 2131689666;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886086;
        public static int nfc_tech_filter = 2131886087;
    }
}
