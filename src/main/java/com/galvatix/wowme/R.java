package com.galvatix.wowme;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;

        public static int ic_launcher_foreground = 2131165302;

        public static int ic_stat_listen = 2131165303;

        public static int shortcut_compress = 2131165319;

        public static int shortcut_play = 2131165320;

        public static int shortcut_room = 2131165321;

        public static int shortcut_take = 2131165322;

        public static int splash = 2131165323;

        public static int widget_bg = 2131165327;

        public static int widget_chip_copper = 2131165328;

        public static int widget_chip_yellow = 2131165329;

        public static int widget_panel = 2131165330;
    }

    public static final class id {
        private id() {}

        public static int w_drop = 2131230921;

        public static int w_drop_state = 2131230922;

        public static int w_event = 2131230923;

        public static int w_freezes = 2131230924;

        public static int w_gifts = 2131230925;

        public static int w_line = 2131230926;

        public static int w_quests = 2131230927;

        public static int w_root = 2131230928;

        public static int w_streak = 2131230929;

        public static int w_timer = 2131230930;

        public static int webview = 2131230931;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int capacitor_bridge_layout_main = 2131427358;

        public static int widget_wowme = 2131427374;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_background = 2131492865;

        public static int ic_launcher_foreground = 2131492866;

        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;

        public static int custom_url_scheme = 2131558454;

        public static int package_name = 2131558457;

        public static int shortcut_compress_long = 2131558459;

        public static int shortcut_compress_short = 2131558460;

        public static int shortcut_play_long = 2131558461;

        public static int shortcut_play_short = 2131558462;

        public static int shortcut_room_long = 2131558463;

        public static int shortcut_room_short = 2131558464;

        public static int shortcut_take_long = 2131558465;

        public static int shortcut_take_short = 2131558466;

        public static int title_activity_main = 2131558468;

        public static int widget_description = 2131558469;

        public static int widget_drop = 2131558470;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;

        public static int AppTheme_NoActionBar = 2131623942;

        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;

        public static int file_paths = 2131755009;

        public static int shortcuts = 2131755011;

        public static int widget_wowme_info = 2131755012;
    }
}
