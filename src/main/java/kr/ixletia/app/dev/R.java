package kr.ixletia.app.dev;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int melnofen_icon;

        static {
            melnofen_icon = 0x7f040013;
        }

        private drawable() {
        }
    }

    public static final class raw {
        public static int melnofen_long;
        public static int melnofen_neutral;
        public static int melnofen_short;
        public static int melnofen_tone_1;
        public static int melnofen_tone_2;
        public static int melnofen_tone_3;
        public static int melnofen_tone_4;
        public static int melnofen_tone_5;
        public static int melnofen_tone_6;

        static {
            melnofen_long = 0x7f080000;
            melnofen_neutral = 0x7f080001;
            melnofen_short = 0x7f080002;
            melnofen_tone_1 = 0x7f080003;
            melnofen_tone_2 = 0x7f080004;
            melnofen_tone_3 = 0x7f080005;
            melnofen_tone_4 = 0x7f080006;
            melnofen_tone_5 = 0x7f080007;
            melnofen_tone_6 = 0x7f080008;
        }

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;

        static {
            gcm_defaultSenderId = 0x7f090013;
            google_api_key = 0x7f090014;
            google_app_id = 0x7f090015;
            google_crash_reporting_api_key = 0x7f090016;
            google_storage_bucket = 0x7f090017;
            project_id = 0x7f090018;
        }

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config;

        static {
            network_security_config = 0x7f0c0000;
        }

        private xml() {
        }
    }
}
