package com.h5.shell;

public final class R {
    private R() {
    }

    public static final class color {
        public static int community_icon_background = 0x7f030002;

        private color() {
        }
    }

    public static final class drawable {
        public static int community_brand_lockup = 0x7f050000;
        public static int community_brand_mark = 0x7f050001;
        public static int community_icon_foreground = 0x7f050002;
        public static int ic_launcher = 0x7f050003;
        public static int splash = 0x7f050010;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Shell = 0x7f0b0005;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {
        }
    }
}
