package com.prisaza.bitpocket;

/**
 * Wrapper class for read access to the Android resources
 * defined in this APK.
 */
public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 2131034145;

        public static int c_f2 = 2131034154;

        public static int link_color = 2131034212;

        public static int purple_200 = 2131034877;

        public static int purple_500 = 2131034878;

        public static int purple_700 = 2131034879;

        public static int teal_200 = 2131034892;

        public static int teal_700 = 2131034893;

        public static int white = 2131034896;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int xupdate_content_line_spacing_extra_size = 2131100463;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_black_radius_10 = 2131165305;

        public static int cancel_button_background = 2131165314;

        public static int close = 2131165315;

        public static int close_button_background = 2131165316;

        public static int confirm_button_background = 2131165317;

        public static int dialog_background = 2131165323;

        public static int dialog_more_background = 2131165324;

        public static int dialog_pwd_background = 2131165325;

        public static int ic_arrow_back_available = 2131165326;

        public static int ic_arrow_forward_available = 2131165328;

        public static int ic_clear = 2131165335;

        public static int ic_close = 2131165338;

        public static int ic_copy = 2131165339;

        public static int ic_home = 2131165340;

        public static int ic_more_vert = 2131165345;

        public static int ic_refresh = 2131165350;

        public static int load10001 = 2131165353;

        public static int load100010 = 2131165354;

        public static int load100011 = 2131165355;

        public static int load10002 = 2131165356;

        public static int load10003 = 2131165357;

        public static int load10004 = 2131165358;

        public static int load10005 = 2131165359;

        public static int load10006 = 2131165360;

        public static int load10007 = 2131165361;

        public static int load10008 = 2131165362;

        public static int load10009 = 2131165363;

        public static int loading_anim = 2131165364;

        public static int password_input_background = 2131165437;
    }

    public static final class id {

        private id() {
        }

        public static int barcode_scanner = 2131230809;

        public static int btn_back = 2131230822;

        public static int btn_confirm = 2131230824;

        public static int btn_confirm_password = 2131230825;

        public static int btn_forward = 2131230826;

        public static int btn_more = 2131230827;

        public static int btn_refresh = 2131230828;

        public static int cancel_button = 2131230833;

        public static int coin_illustration = 2131230852;

        public static int enter_button = 2131230912;

        public static int et_password = 2131230914;

        public static int flashlight_button = 2131230929;

        public static int ges_view = 2131230936;

        public static int img_loading = 2131230959;

        public static int ivBtcSwitch = 2131230971;

        public static int ivLnSwitch = 2131230972;

        public static int iv_close = 2131230973;

        public static int menu_clear = 2131231014;

        public static int menu_copy = 2131231015;

        public static int menu_home = 2131231016;

        public static int popup_menu_root = 2131231102;

        public static int rlSwitch = 2131231117;

        public static int root = 2131231118;

        public static int root_view = 2131231119;

        public static int terms_container = 2131231197;

        public static int toolbar = 2131231219;

        public static int tv_connect_message = 2131231234;

        public static int tv_error_message = 2131231235;

        public static int tv_gesture = 2131231236;

        public static int tv_gesture_msg = 2131231237;

        public static int tv_message = 2131231239;

        public static int tv_sign_content = 2131231240;

        public static int tv_wallet_address = 2131231243;

        public static int txt_add = 2131231244;

        public static int txt_details_label = 2131231245;

        public static int txt_msg = 2131231246;

        public static int txt_operation = 2131231247;

        public static int txt_sign = 2131231248;

        public static int txt_title = 2131231249;

        public static int wallet_logo = 2131231266;

        public static int webView = 2131231267;

        public static int webview_toolbar = 2131231268;

        public static int welcome_text = 2131231269;

        public static int zxing_barcode_surface = 2131231281;

        public static int zxing_status_view = 2131231290;

        public static int zxing_viewfinder_view = 2131231291;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_discover = 2131427356;

        public static int activity_h5 = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_qrscanner = 2131427359;

        public static int activity_set_unlock = 2131427360;

        public static int activity_switch_wallet = 2131427361;

        public static int activity_welcome = 2131427362;

        public static int custom_scanner = 2131427364;

        public static int dialog_gesture_confirm = 2131427380;

        public static int dialog_ln_connect_confirm = 2131427381;

        public static int dialog_more_menu = 2131427382;

        public static int dialog_password_confirm = 2131427383;

        public static int dialog_sign_details = 2131427384;

        public static int layout_dialog_loading = 2131427387;

        public static int popup_menu_discover = 2131427445;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        public static int icon_b = 2131558402;

        public static int icon_back = 2131558403;

        public static int icon_sats = 2131558404;

        public static int icon_small_btc = 2131558405;

        public static int icon_small_ln = 2131558406;

        public static int icon_w_logo = 2131558407;

        public static int icon_wel = 2131558408;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131755036;

        public static int authentication = 2131755039;

        public static int cancel = 2131755053;

        public static int clear_cache = 2131755057;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755059;

        public static int confirm = 2131755061;

        public static int copy_url = 2131755062;

        public static int exit = 2131755066;

        public static int gcm_defaultSenderId = 2131755070;

        public static int gesture = 2131755071;

        public static int gesture_connect_least_4 = 2131755072;

        public static int gesture_enter_again = 2131755073;

        public static int gesture_error = 2131755074;

        public static int gesture_not_set = 2131755075;

        public static int google_api_key = 2131755076;

        public static int google_app_id = 2131755077;

        public static int google_crash_reporting_api_key = 2131755078;

        public static int google_storage_bucket = 2131755079;

        public static int home = 2131755081;

        public static int incorrect_password = 2131755083;

        public static int ln_connect_request_details_label = 2131755094;

        public static int ln_connect_request_message = 2131755095;

        public static int ln_connect_request_operation = 2131755096;

        public static int ln_connect_request_operation_label = 2131755097;

        public static int ln_connect_request_title = 2131755098;

        public static int network_error = 2131755199;

        public static int network_is_offline = 2131755200;

        public static int password_incorrect = 2131755201;

        public static int project_id = 2131755207;

        public static int sign_content = 2131755214;

        public static int sign_details = 2131755215;

        public static int system_version_not_supported = 2131755217;

        public static int system_version_not_supported_msg = 2131755218;

        public static int terms_of_use = 2131755219;

        public static int terms_text = 2131755220;

        public static int turn_on_flash = 2131755221;

        public static int wallet_address = 2131755222;

        public static int wallet_password = 2131755223;

        public static int welcome_slogan = 2131755224;

        public static int xupdate_connecting_service = 2131755225;

        public static int xupdate_download_complete = 2131755226;

        public static int xupdate_error_check_apk_cache_dir_empty = 2131755227;

        public static int xupdate_error_check_ignored_version = 2131755228;

        public static int xupdate_error_check_json_empty = 2131755229;

        public static int xupdate_error_check_net_request = 2131755230;

        public static int xupdate_error_check_no_network = 2131755231;

        public static int xupdate_error_check_no_new_version = 2131755232;

        public static int xupdate_error_check_no_wifi = 2131755233;

        public static int xupdate_error_check_parse = 2131755234;

        public static int xupdate_error_check_updating = 2131755235;

        public static int xupdate_error_download_failed = 2131755236;

        public static int xupdate_error_download_permission_denied = 2131755237;

        public static int xupdate_error_install_failed = 2131755238;

        public static int xupdate_error_prompt_activity_destroy = 2131755239;

        public static int xupdate_error_prompt_unknown = 2131755240;

        public static int xupdate_lab_background_update = 2131755241;

        public static int xupdate_lab_downloading = 2131755242;

        public static int xupdate_lab_ignore = 2131755243;

        public static int xupdate_lab_install = 2131755244;

        public static int xupdate_lab_new_version_size = 2131755245;

        public static int xupdate_lab_ready_update = 2131755246;

        public static int xupdate_lab_update = 2131755247;

        public static int xupdate_start_download = 2131755248;

        public static int xupdate_tip_download_url_error = 2131755249;

        public static int xupdate_tip_permissions_reject = 2131755250;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme_NoActionBar = 2131820555;

        public static int LoadingDialog = 2131820835;

        public static int Theme_MyApplication = 2131821174;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;

        public static int network_security_config = 2131951620;
    }
}
