package com.welrotec.translator;

public final class R {
    private R() { }

    public static final class color {
        public static int brand_black = 0x7f050021;
        public static int brand_blue = 0x7f050022;
        public static int page_bg = 0x7f050050;

        private color() { }
    }

    public static final class drawable {
        public static int contact_wechat_qr = 0x7f07006a;
        public static int ic_arrow_down = 0x7f07006d;
        public static int ic_launcher = 0x7f070074;
        public static int ic_tab_ai = 0x7f070075;
        public static int ic_tab_contact = 0x7f070076;
        public static int ic_tab_settings = 0x7f070077;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int screen_capture_notification = 0x7f0d0036;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int TransparentActivityTheme = 0x7f0e0114;

        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;
        public static int file_paths = 0x7f100001;

        private xml() { }
    }
}
