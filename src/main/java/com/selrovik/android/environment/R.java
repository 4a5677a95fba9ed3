package com.selrovik.android.environment;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_main = 2131492899;

        private layout() {
        }
    }

    public static final class string {
        public static final int acta = 2131820640;
        public static final int app_name = 2131820731;

        private string() {
        }
    }
}
