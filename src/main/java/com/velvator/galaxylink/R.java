package com.velvator.galaxylink;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int remote_touch_description = 0x7f030000;
        public static int remote_touch_label = 0x7f030001;

        private string() {
        }
    }

    public static final class xml {
        public static int remote_touch_service = 0x7f040000;

        private xml() {
        }
    }
}
