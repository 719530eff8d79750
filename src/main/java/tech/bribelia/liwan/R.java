package tech.bribelia.liwan;

/**
 * Resource ids used by the app.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f04001e;
        public static int ic_qr = 0x7f04001f;
        public static int ic_server = 0x7f040020;
        public static int button_primary = 0x7f040001;
        public static int button_outline = 0x7f040000;
        public static int field = 0x7f040015;
        private drawable() {}
    }

    public static final class color {
        public static int brand = 0x7f020002;
        public static int brand_dark = 0x7f020003;
        public static int page = 0x7f020013;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int channel_work = 0x7f0a0009;
        public static int channel_work_why = 0x7f0a000a;
        public static int setup_title = 0x7f0a0029;
        public static int setup_hint = 0x7f0a0026;
        public static int setup_why = 0x7f0a002a;
        public static int setup_scan = 0x7f0a0028;
        public static int setup_ask_the_office = 0x7f0a0024;
        public static int setup_connect = 0x7f0a0025;
        public static int setup_no_camera = 0x7f0a0027;
        public static int setup_wrong = 0x7f0a002b;
        public static int gcm_defaultSenderId = 0x7f0a001e;
        public static int google_api_key = 0x7f0a001f;
        public static int google_app_id = 0x7f0a0020;
        public static int google_crash_reporting_api_key = 0x7f0a0021;
        public static int google_storage_bucket = 0x7f0a0022;
        public static int project_id = 0x7f0a0023;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }
}
