package com.melletor.autoanim;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131296256;
            ic_launcher_foreground = 2131296257;
            ic_launcher_round = 2131296258;
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131034143;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130903063;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_AutoAnim = 2131492874;

        private style() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131427364;
        public static int google_api_key = 2131427365;
        public static int google_app_id = 2131427366;
        public static int google_crash_reporting_api_key = 2131427367;
        public static int google_storage_bucket = 2131427368;
        public static int project_id = 2131427444;

        private string() {
        }
    }
    
    public static final class xml {
	    public static int file_paths = 2131623936;
	    
	    private xml() {
	    }
    }
}
