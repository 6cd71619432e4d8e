/*
 * Maps identifier names to int values from one number range that the androidx R$id classes share.
 * Values rise with the string order of the names, with gaps. Those gaps hold the androidx.core,
 * androidx.fragment and androidx.lifecycle.runtime R$id values, so no shown R$id class repeats
 * another's value. The fields are static but not final, so other classes read each value at run
 * time and do not inline it. Several names differ only in spelling style, and each of these is a
 * separate entry with its own value.
 */
package com.limelight;

/**
 * Cannot be instantiated directly, so callers read its static fields through the class name.
 */
public abstract class R$id {
    /**
     * First value, 2131230753, is one past the last accessibility_custom_action value in
     * androidx.core R$id and continues that range without overlap.
     */
    public static int achievements_badge = 2131230753;
    public static int achievements_container = 2131230754;
    public static int addPcButton = 2131230760;
    public static int allSettingsButton = 2131230763;
    public static int all_games_container = 2131230764;
    public static int appFragmentContainer = 2131230765;
    public static int appListText = 2131230766;
    public static int audioRow = 2131230768;
    public static int audioValue = 2131230769;
    public static int avatarText = 2131230771;
    /**
     * backButton (2131230772), back_button (2131230773) and btn_back (2131230783) carry different
     * values. Swapping one name for another changes the number passed, so they are not
     * interchangeable.
     */
    public static int backButton = 2131230772;
    public static int back_button = 2131230773;
    public static int backgroundTouchView = 2131230774;
    public static int banner_container = 2131230775;
    public static int banner_dots = 2131230776;
    public static int banner_scroll = 2131230777;
    public static int bitrateSeekbar = 2131230778;
    public static int bitrateValue = 2131230779;
    public static int btn_back = 2131230783;
    /**
     * btn_cancel (2131230784) and cancel_button (2131230787) are likewise two separate values.
     */
    public static int btn_cancel = 2131230784;
    public static int btn_change_password = 2131230785;
    public static int btn_save = 2131230786;
    public static int cancel_button = 2131230787;
    public static int categories_container = 2131230788;
    public static int cloudplayMenu = 2131230790;
    public static int cloudplayMenuButton = 2131230791;
    public static int cloudplayMenuScroll = 2131230792;
    public static int cloudplay_status = 2131230793;
    public static int codeInput = 2131230794;
    public static int codeSentText = 2131230795;
    public static int codecRow = 2131230796;
    public static int codecValue = 2131230797;
    public static int content_games = 2131230800;
    public static int content_home = 2131230801;
    public static int content_profile = 2131230802;
    public static int content_settings = 2131230803;
    public static int edit_profile_button = 2131230806;
    public static int emailInput = 2131230807;
    public static int emailMethodButton = 2131230808;
    public static int empty_state = 2131230809;
    /**
     * errorText and error_text are separate entries, 2131230810 and 2131230811, and one cannot
     * stand in for the other.
     */
    public static int errorText = 2131230810;
    public static int error_text = 2131230811;
    public static int firstNameInput = 2131230812;
    public static int fpsRow = 2131230814;
    public static int fpsValue = 2131230815;
    /**
     * fragmentView is 2131230816 and game_category is 2131230818. The skipped 2131230817 is
     * fragment_container_view_tag in androidx.fragment R$id.
     */
    public static int fragmentView = 2131230816;
    public static int game_category = 2131230818;
    public static int game_description = 2131230819;
    public static int game_image = 2131230820;
    public static int game_title = 2131230821;
    public static int games_container = 2131230822;
    public static int games_search = 2131230824;
    public static int grid_image = 2131230826;
    public static int grid_overlay = 2131230828;
    public static int grid_spinner = 2131230829;
    public static int grid_text = 2131230830;
    public static int hdrSwitch = 2131230831;
    public static int helpButton = 2131230833;
    public static int highPingIndicator = 2131230835;
    public static int highPingText = 2131230836;
    public static int hostTextView = 2131230837;
    public static int input_confirm_password = 2131230843;
    public static int input_new_password = 2131230844;
    public static int lastNameInput = 2131230846;
    public static int loading = 2131230852;
    public static int loginLink = 2131230853;
    public static int login_button = 2131230854;
    public static int logout_button = 2131230856;
    public static int low_balance_text = 2131230857;
    public static int low_balance_topup = 2131230858;
    public static int low_balance_warning = 2131230859;
    public static int manuallyAddPc = 2131230860;
    public static int menuAltF4Button = 2131230862;
    public static int menuBitrateText = 2131230863;
    public static int menuDecodeText = 2131230864;
    public static int menuDismissOverlay = 2131230865;
    public static int menuExitButton = 2131230866;
    public static int menuFpsText = 2131230867;
    public static int menuOnscreenButton = 2131230868;
    public static int menuOnscreenValue = 2131230869;
    public static int menuPingDot = 2131230870;
    public static int menuPingText = 2131230871;
    public static int menu_achievements = 2131230872;
    public static int menu_history = 2131230873;
    public static int menu_notifications = 2131230874;
    public static int menu_security = 2131230875;
    public static int nav_games = 2131230876;
    public static int nav_games_icon = 2131230877;
    public static int nav_games_text = 2131230878;
    public static int nav_home = 2131230879;
    public static int nav_home_icon = 2131230880;
    public static int nav_home_text = 2131230881;
    public static int nav_profile = 2131230883;
    public static int nav_profile_icon = 2131230884;
    public static int nav_profile_text = 2131230885;
    public static int nav_settings = 2131230886;
    public static int nav_settings_icon = 2131230887;
    public static int nav_settings_text = 2131230888;
    public static int neon_background = 2131230889;
    public static int news_container = 2131230891;
    public static int no_pc_found_layout = 2131230892;
    public static int notificationOverlay = 2131230895;
    public static int notification_action = 2131230896;
    public static int notification_body = 2131230898;
    public static int notification_icon = 2131230899;
    public static int notification_title = 2131230902;
    public static int onscreenSwitch = 2131230903;
    public static int passwordConfirmInput = 2131230904;
    /**
     * passwordInput (2131230905) and password_input (2131230907) are distinct values, with
     * password_form at 2131230906 sorting between them.
     */
    public static int passwordInput = 2131230905;
    public static int password_form = 2131230906;
    public static int password_input = 2131230907;
    public static int pcFragmentContainer = 2131230908;
    public static int performanceOverlay = 2131230910;
    public static int phoneInput = 2131230911;
    public static int phoneMethodButton = 2131230912;
    public static int pin_text = 2131230913;
    public static int play_button = 2131230914;
    public static int play_button_ring = 2131230915;
    public static int points_text = 2131230916;
    public static int profile_avatar = 2131230917;
    public static int profile_balance = 2131230918;
    public static int profile_tariff_badge = 2131230919;
    public static int profile_username = 2131230920;
    /**
     * progressBar and progress_bar are two different values, 2131230921 and 2131230922.
     */
    public static int progressBar = 2131230921;
    public static int progress_bar = 2131230922;
    public static int progress_text = 2131230923;
    public static int queue_position_text = 2131230924;
    public static int registerButton = 2131230926;
    public static int register_link = 2131230928;
    public static int resendCodeText = 2131230929;
    public static int resolutionRow = 2131230930;
    public static int resolutionValue = 2131230931;
    public static int retry_button = 2131230933;
    public static int saveButton = 2131230938;
    public static int sendCodeButton = 2131230939;
    public static int session_date = 2131230940;
    public static int session_duration = 2131230941;
    public static int session_game = 2131230942;
    public static int session_status_card = 2131230945;
    public static int session_status_icon = 2131230946;
    public static int session_status_subtitle = 2131230947;
    public static int session_status_title = 2131230948;
    public static int sessions_list = 2131230949;
    public static int setting_all_moonlight = 2131230950;
    /**
     * Each setting_ name that has a _value partner sits exactly one below it, for example audio at
     * 2131230951 and 2131230952 or touchpad at 2131230971 and 2131230972. setting_language_value
     * at 2131230962 has no setting_language field beside it.
     */
    public static int setting_audio = 2131230951;
    public static int setting_audio_value = 2131230952;
    public static int setting_bitrate = 2131230953;
    public static int setting_bitrate_value = 2131230954;
    public static int setting_codec = 2131230955;
    public static int setting_codec_value = 2131230956;
    public static int setting_fps = 2131230957;
    public static int setting_fps_value = 2131230958;
    public static int setting_hdr = 2131230959;
    public static int setting_hdr_value = 2131230960;
    public static int setting_language_value = 2131230962;
    public static int setting_onscreen = 2131230964;
    public static int setting_onscreen_value = 2131230965;
    public static int setting_resolution = 2131230968;
    public static int setting_resolution_value = 2131230969;
    public static int setting_speedtest = 2131230970;
    public static int setting_touchpad = 2131230971;
    public static int setting_touchpad_value = 2131230972;
    public static int settingsButton = 2131230973;
    public static int settings_container = 2131230974;
    public static int skip_queue_button = 2131230975;
    /**
     * space_background (2131230976) and speedtest_webview (2131230978) surround 2131230977, which
     * is special_effects_controller_view_tag in androidx.fragment R$id.
     */
    public static int space_background = 2131230976;
    public static int speedtest_webview = 2131230978;
    public static int start_button = 2131230980;
    public static int stat_hours = 2131230981;
    public static int stat_sessions = 2131230982;
    public static int stat_tariff = 2131230983;
    public static int status_text = 2131230984;
    public static int step1Container = 2131230985;
    public static int step2Container = 2131230986;
    public static int stream_settings = 2131230987;
    public static int support_bot = 2131230988;
    public static int support_call = 2131230989;
    public static int support_web = 2131230990;
    public static int surfaceView = 2131230991;
    public static int swipe_refresh = 2131230992;
    public static int switch_news = 2131230993;
    public static int switch_promo = 2131230994;
    public static int switch_queue = 2131230995;
    /**
     * The jump from switch_queue at 2131230995 to tariffs_container at 2131231004 spans
     * 2131230999, which is tag_accessibility_pane_title in androidx.core R$id.
     */
    public static int tariffs_container = 2131231004;
    public static int telegram_button = 2131231005;
    public static int topup_button = 2131231011;
    /**
     * usernameInput (2131231012) and username_input (2131231014) are separate values, with
     * usernameText at 2131231013 between them.
     */
    public static int usernameInput = 2131231012;
    public static int usernameText = 2131231013;
    public static int username_input = 2131231014;
    /**
     * Highest value here is 2131231015. The next values, 2131231016 and 2131231019, belong to
     * androidx.lifecycle.runtime and androidx.fragment R$id.
     */
    public static int vibrationSwitch = 2131231015;
}
