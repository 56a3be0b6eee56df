package com.evnevik.blackpanther;

public final class R {
    private R() {
    }

    public static final class color {
        public static int splash_background = 0x7f05005c;

        private color() {
        }
    }

    public static final class drawable {
        public static int device_empty_hero = 0x7f07006e;
        public static int device_pairing_success = 0x7f07006f;
        public static int diagnostics_bpx_2d = 0x7f070070;
        public static int diagnostics_bpx_3d = 0x7f070071;
        public static int ic_devices = 0x7f070066;
        public static int ic_launcher_background = 0x7f07007a;
        public static int ic_launcher_foreground = 0x7f07007b;
        public static int ic_launcher_monochrome = 0x7f07007c;
        public static int scan_guide = 0x7f07008b;
        public static int scan_photo = 0x7f07008c;
        public static int splash_branding = 0x7f07008d;
        public static int splash_emblem = 0x7f07008e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_back = 0x7f0d001b;
        public static int app_name = 0x7f0d001f;
        public static int device_add = 0x7f0d003d;
        public static int device_album = 0x7f0d003e;
        public static int device_empty_hint = 0x7f0d003f;
        public static int device_empty_title = 0x7f0d0040;
        public static int device_hotspot_title = 0x7f0d0041;
        public static int device_manual = 0x7f0d0042;
        public static int device_primary_scan = 0x7f0d0096;
        public static int device_scan = 0x7f0d0043;
        public static int device_settings_title = 0x7f0d0044;
        public static int device_timezone_picker_title = 0x7f0d0045;
        public static int device_timezone_title = 0x7f0d0046;
        public static int device_wifi = 0x7f0d0047;
        public static int device_wifi_instructions = 0x7f0d0048;
        public static int device_wifi_refresh = 0x7f0d0049;
        public static int device_wifi_title = 0x7f0d004a;
        public static int diagnostics_clear_history = 0x7f0d004b;
        public static int diagnostics_filter_all = 0x7f0d004c;
        public static int diagnostics_filter_fault = 0x7f0d004d;
        public static int diagnostics_filter_status = 0x7f0d004e;
        public static int diagnostics_history_title = 0x7f0d004f;
        public static int diagnostics_mode_2d = 0x7f0d0050;
        public static int diagnostics_mode_3d = 0x7f0d0051;
        public static int diagnostics_title = 0x7f0d0052;
        public static int tab_devices = 0x7f0d00a5;
        public static int tab_settings = 0x7f0d00a6;
        public static int wifi_hotspot_title = 0x7f0d0097;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BlackPanther = 0x7f0e0115;
        public static int Theme_BlackPanther_Splash = 0x7f0e0116;
        public static int Theme_BlackPanther_Splash_Base = 0x7f0e0117;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {
        }
    }
}
