package com.selrovik.android.domain;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131492899;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131820731;
        public static final int acta = 2131820640;
    }
}
