package de.minotro.orbit;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int widget_root = 0x7f0800ce;
        public static int widget_img = 0x7f0800cc;
        public static int widget_empty = 0x7f0800cb;
        public static int widget_meta = 0x7f0800cd;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d003d;
        public static int package_name = 0x7f0d003a;
        public static int capacitor_background_geolocation_notification_color = 0x7f0d0024;
        public static int capacitor_background_geolocation_notification_icon = 0x7f0d0025;
        public static int custom_url_scheme = 0x7f0d0038;
        public static int widget_desc = 0x7f0d003e;
    }
    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100001;
        public static int config = 0x7f100000;
        public static int widget_drawing_info = 0x7f100003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_drawing = 0x7f0b002d;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_orbit = 0x7f070077;
        public static int widget_bg = 0x7f07008b;
        public static int splash = 0x7f070087;
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int widget_pill = 0x7f07008c;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050043;
    }
}
