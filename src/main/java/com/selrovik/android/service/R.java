package com.selrovik.android.service;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131820731;
        public static final int acta = 2131820640;
        public static final int alert_no_network_msg = 2131820692;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_main = 2131492899;
    }

    public static final class array {

        private array() {
        }

        public static final int status_codes = 2130903059;
        public static final int status_codes_orion_server = 2130903061;
    }
}
