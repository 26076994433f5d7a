package com.valtanix.trainer;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050064;
        public static int loading_text = 0x7f050065;
        public static int primary_dark = 0x7f0502f3;
        public static int purple_200 = 0x7f0502fc;
        public static int purple_500 = 0x7f0502fd;
        public static int purple_700 = 0x7f0502fe;
        public static int semi_transparent_bg = 0x7f050305;
        public static int teal_200 = 0x7f05030c;
        public static int teal_700 = 0x7f05030d;
        public static int white = 0x7f050310;

        private color() {}
    }

    public static final class drawable {
        public static int circular_button_background = 0x7f070082;
        public static int ic_close = 0x7f070091;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_nutrition = 0x7f07009b;
        public static int ic_workout = 0x7f07009d;
        public static int menu_icon = 0x7f0700b3;
        public static int semi_transparent_background = 0x7f0700e7;
        public static int tab_bar_background = 0x7f0700e8;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_menu_container = 0x7f08005e;
        public static int close_button = 0x7f08007d;
        public static int dropdown_button = 0x7f0800ac;
        public static int dynamic_button = 0x7f0800ae;
        public static int fragment_container = 0x7f0800cd;
        public static int header_layout = 0x7f0800d9;
        public static int loading_title = 0x7f0800fb;
        public static int main_webview = 0x7f0800fd;
        public static int nutrition_button = 0x7f08014b;
        public static int sheet_loading = 0x7f080195;
        public static int sheet_webview = 0x7f080196;
        public static int workout_button = 0x7f0801fb;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int fragment_sheet_webview = 0x7f0b002f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int CircularButton = 0x7f100122;
        public static int TabBarButton = 0x7f100194;
        public static int Theme_GymTrainerAI = 0x7f100229;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
