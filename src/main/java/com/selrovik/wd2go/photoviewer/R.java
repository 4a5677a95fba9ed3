package com.selrovik.wd2go.photoviewer;

public final class R { 

    private R() {}

    public static final class array {
        public static final int status_codes = 2130903059;

        private array() {}
    }

    public static final class dimen {
        public static final int albumset_icon_size = 2131165306;

        private dimen() {}
    }

    public static final class drawable {
        public static final int dark_strip = 2131231061;
        public static final int grid_pressed = 2131231107;
        public static final int grid_selected = 2131231108;
        public static final int ic_spinner_large = 2131231772;
        public static final int overscroll_edge = 2131232028;
        public static final int overscroll_glow = 2131232029;

        private drawable() {}
    }

    public static final class integer {
        public static final int progress_degrees = 2131361823;
        public static final int progress_duration = 2131361824;

        private integer() {}
    }

    public static final class string {
        public static final int OpenImageFail = 2131820578;
        public static final int alert_no_network_msg = 2131820692;
        public static final int details_hms = 2131821036;
        public static final int details_ms = 2131821037;
        public static final int loading_more = 2131821337;

        private string() {}
    }
}
