package com.selrovik.android.updatablelist;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int move_button_margin = 2131165864;
    }

    public static final class id {
        private id() {
        }

        public static final int gridView = 2131296839;
        public static final int relativeLayoutWrapper = 2131297338;
    }

    public static final class layout {
        private layout() {
        }

        public static final int updatable_grid_view = 2131493209;
    }
}
