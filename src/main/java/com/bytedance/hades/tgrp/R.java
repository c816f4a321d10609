package com.bytedance.hades.tgrp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int download_notification_material_background_color = 2131099810;
        public static int download_notification_title_color = 2131099811;

        private color() {
        }
    }

    public static final class drawable {
        public static int download_action_new_bg = 2131230999;
        public static int download_progress_bar_horizontal_new = 2131231000;

        private drawable() {
        }
    }

    public static final class id {
        public static int download_action = 2131296683;
        public static int download_desc = 2131296684;
        public static int download_icon = 2131296685;
        public static int download_progress_new = 2131296686;
        public static int download_result = 2131296687;
        public static int download_root = 2131296688;
        public static int download_size = 2131296689;
        public static int download_status = 2131296690;
        public static int download_text = 2131296691;

        private id() {
        }
    }

    public static final class layout {
        public static int download_notification_layout = 2131493025;

        private layout() {
        }
    }

    public static final class string {
        public static int download_notification_complete = 2131886343;
        public static int download_notification_downloading = 2131886344;
        public static int download_notification_failed = 2131886345;
        public static int download_notification_paused = 2131886346;
        public static int download_notification_resume = 2131886347;
        public static int downloading_in_background = 2131886348;

        private string() {
        }
    }

    public static final class style {
        public static int download_style_notification_text = 2131952829;
        public static int download_style_notification_title = 2131952830;
        public static int download_style_progress_bar_new = 2131952831;

        private style() {
        }
    }
}
