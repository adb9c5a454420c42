package com.hf.livetheme;

public final class R {
    private R() { }
    public static final class drawable {
        private drawable() { }
        public static int amethyst_base = 0x7f010000;
        public static int amethyst_clean = 0x7f010001;
        public static int app_icon = 0x7f010002;
        public static int bottom_fish = 0x7f010003;
        public static int bottom_koi_clean = 0x7f010004;
        public static int top_fish = 0x7f010005;
        public static int top_koi_clean = 0x7f010006;
        public static int wallpaper_thumb = 0x7f010007;
    }
    public static final class string {
        private string() { }
        public static int app_name = 0x7f020000;
        public static int wallpaper_description = 0x7f020001;
    }
    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f030000;
    }
    public static final class xml {
        private xml() { }
        public static int hf_wallpaper = 0x7f040000;
    }
}
