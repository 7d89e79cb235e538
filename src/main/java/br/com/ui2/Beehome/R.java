package br.com.ui2.Beehome;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050071;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
        public static int splash = 0x7f070100;

        private drawable() {}
    }

    public static final class id {
        public static int btnAnswer = 0x7f08005f;
        public static int btnDecline = 0x7f080060;
        public static int buttonContainer = 0x7f080061;
        public static int call_root = 0x7f080063;
        public static int ivProfilePic = 0x7f0800db;
        public static int tvCallerName = 0x7f0801d0;

        private id() {}
    }

    public static final class layout {
        public static int activity_call = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100042;
        public static int gcm_defaultSenderId = 0x7f100055;
        public static int google_api_key = 0x7f100056;
        public static int google_app_id = 0x7f100057;
        public static int google_crash_reporting_api_key = 0x7f100058;
        public static int google_storage_bucket = 0x7f100059;
        public static int package_name = 0x7f1000c9;
        public static int project_id = 0x7f1000d2;
        public static int title_activity_main = 0x7f1000da;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }
}
