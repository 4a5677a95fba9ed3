package com.selrovik.ui.progresscloud;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        /**
         * Value of lineThickness.
         */
        public static final int lineThickness = 0x7f04013a;
        /**
         * Value of period.
         */
        public static final int period = 0x7f040177;
    }

    public static final class color {
        private color() {
        }

        /**
         * Value of pc_secondary_fill_color.
         */
        public static final int pc_secondary_fill_color = 0x7f0600db;
        /**
         * Value of blue_fill_color.
         */
        public static final int blue_fill_color = 0x7f060041;
    }

    public static final class raw {
        private raw() {
        }

        /**
         * Value of cloud.
         */
        public static final int cloud = 0x7f100000;
    }

    public static final class string {
        private string() {
        }

        /**
         * Value of app_name.
         */
        public static final int app_name = 0x7f1100bb;
        /**
         * Value of acta.
         */
        public static final int acta = 0x7f110060;
    }

    public static final class styleable {
        private styleable() {
        }

        /**
         * Array of ids for 'progress_cloud'.
         */
        public static final int[] progress_cloud = { 0x7f04013a, 0x7f040177 };
        /**
         * Index of lineThickness in 'progress_cloud'.
         */
        public static final int progress_cloud_lineThickness = 0;
        /**
         * Index of period in 'progress_cloud'.
         */
        public static final int progress_cloud_period = 1;
    }
}
