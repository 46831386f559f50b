package com.dc.parkview;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f050008;
        public static int ic_launcher_fg = 0x7f050009;
        public static int ic_launcher_mono = 0x7f05000a;
        public static int pv_apps = 0x7f050018;
        public static int pv_arrow_right = 0x7f050019;
        public static int pv_back = 0x7f05001a;
        public static int pv_block = 0x7f05001b;
        public static int pv_brand = 0x7f05001c;
        public static int pv_car = 0x7f05001d;
        public static int pv_check = 0x7f05001e;
        public static int pv_close = 0x7f05001f;
        public static int pv_dev = 0x7f050020;
        public static int pv_down = 0x7f050021;
        public static int pv_flask = 0x7f050022;
        public static int pv_forward = 0x7f050023;
        public static int pv_fullscreen = 0x7f050024;
        public static int pv_fullscreen_exit = 0x7f050025;
        public static int pv_globe = 0x7f050026;
        public static int pv_history = 0x7f050027;
        public static int pv_home = 0x7f050028;
        public static int pv_location = 0x7f050029;
        public static int pv_music = 0x7f05002a;
        public static int pv_pause = 0x7f05002b;
        public static int pv_play = 0x7f05002c;
        public static int pv_play_circle = 0x7f05002d;
        public static int pv_replay = 0x7f05002e;
        public static int pv_search = 0x7f05002f;
        public static int pv_shield = 0x7f050030;
        public static int pv_speed = 0x7f050031;
        public static int pv_up = 0x7f050032;
        public static int pv_usb = 0x7f050033;
        public static int pv_volume = 0x7f050034;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ParkView = 0x7f0b000a;
        public static int Theme_ParkView_Phone = 0x7f0b000b;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0d0000;

        private xml() {
        }
    }
}
