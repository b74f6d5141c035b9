package com.lanraro.isv_enterprise;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2130968604;
        public static int colorPrimary = 2130968605;
        public static int colorPrimaryDark = 2130968606;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131034179;
        public static int activity_vertical_margin = 2131034180;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int h5_core_demo = 2131099723;
        public static int loadbg = 2131099724;
        public static int progress_bar_states = 2131099726;
        public static int round_corner_5_black_bg_alpha_22 = 2131099727;

        private drawable() {
        }
    }

    public static final class id {
        public static int AIV = 2131165184;
        public static int fullscreen_container = 2131165220;
        public static int h5core_WebView = 2131165221;
        public static int loadBg = 2131165232;
        public static int preloadWebView = 2131165240;
        public static int progress_Bar = 2131165241;
        public static int reload01_Btn = 2131165245;
        public static int reload02_Btn = 2131165246;
        public static int update_progress = 2131165282;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131296281;
        public static int activity_splash = 2131296282;
        public static int dialog_update_progress = 2131296283;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131361792;
        public static int ic_launcher = 2131361793;
        public static int reload_icon = 2131361794;

        private mipmap() {
        }
    }

    public static final class string {
        public static int Domain = 2131427328;
        public static int app_grant_audio_refused = 2131427348;
        public static int app_grant_camera_refused = 2131427349;
        public static int app_grant_default_refused = 2131427350;
        public static int app_grant_location_refused = 2131427351;
        public static int app_grant_read_storage_refused = 2131427352;
        public static int app_grant_write_storage_refused = 2131427353;
        public static int app_name = 2131427354;
        public static int network_loadpage_failed = 2131427355;
        public static int network_no = 2131427356;
        public static int soft_choosefile_failed = 2131427357;
        public static int soft_exit = 2131427358;
        public static int soft_update_cancel = 2131427359;
        public static int soft_update_download_file_not_exist = 2131427360;
        public static int soft_update_info = 2131427361;
        public static int soft_update_install_error = 2131427362;
        public static int soft_update_later = 2131427363;
        public static int soft_update_memo_lg = 2131427364;
        public static int soft_update_parse_error = 2131427365;
        public static int soft_update_request_error = 2131427366;
        public static int soft_update_request_error_data_no_found = 2131427367;
        public static int soft_update_title = 2131427368;
        public static int soft_update_updatebtn = 2131427369;
        public static int soft_update_url_error = 2131427370;
        public static int soft_updating = 2131427371;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492868;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        public static int network_security_config = 2131623937;

        private xml() {
        }
    }
}
