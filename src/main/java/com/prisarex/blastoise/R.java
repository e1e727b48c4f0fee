package com.prisarex.blastoise;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class drawable {
        public static int ic_connect = 0x7f040003;
        public static int ic_play = 0x7f040009;
        public static int ic_pause = 0x7f040007;
        public static int ic_skip_previous = 0x7f040016;
        public static int ic_skip_next = 0x7f040015;
        public static int ic_seek_back = 0x7f040012;
        public static int ic_seek_forward = 0x7f040013;
        public static int ic_shuffle = 0x7f040014;
        public static int ic_repeat = 0x7f040010;
        public static int ic_queue = 0x7f04000d;
        public static int ic_queue_add = 0x7f04000e;
        public static int ic_play_next = 0x7f04000a;
        public static int ic_power = 0x7f04000c;
        public static int pixel_frame_overlay = 0x7f04006f;
        public static int ic_people = 0x7f040008;
        public static int ic_radio = 0x7f04000f;
        public static int ic_library = 0x7f040006;
        public static int ic_playlist = 0x7f04000b;
        public static int ic_halo = 0x7f040005;
        public static int ic_cat = 0x7f040002;
        public static int seraph_frame_overlay = 0x7f040070;
        public static int anime_angel_banner = 0x7f040000;
        public static int ic_delete = 0x7f040004;
        public static int anime_angel_room_badge = 0x7f040001;
        public static int ic_search = 0x7f040011;
        private drawable() {}
    }

    public static final class font {
        public static int rajdhani_regular = 0x7f050003;
        public static int rajdhani_bold = 0x7f050002;
        public static int rajdhani_semibold = 0x7f050004;
        public static int pixelify_sans = 0x7f050001;
        public static int jetbrains_mono_regular = 0x7f050000;
        private font() {}
    }
}
