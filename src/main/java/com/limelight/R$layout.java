/*
 * Maps layout names to int values in the alphabetical order of the names, as static non-final
 * fields read at run time. Gaps in the sequence have no field here, such as 2131361800 between
 * activity_cloudplay_settings and activity_edit_profile.
 */
package com.limelight;

public abstract class R$layout {
    public static int activity_achievements = 2131361792;
    public static int activity_add_computer_manually = 2131361793;
    public static int activity_app_view = 2131361794;
    public static int activity_cloudplay_login = 2131361795;
    public static int activity_cloudplay_pairing = 2131361796;
    public static int activity_cloudplay_queue = 2131361797;
    public static int activity_cloudplay_register = 2131361798;
    public static int activity_cloudplay_settings = 2131361799;
    public static int activity_edit_profile = 2131361801;
    public static int activity_game = 2131361802;
    public static int activity_game_detail = 2131361803;
    public static int activity_main = 2131361804;
    public static int activity_notification_settings = 2131361805;
    public static int activity_pc_view = 2131361806;
    public static int activity_security = 2131361807;
    public static int activity_session_history = 2131361808;
    public static int activity_speedtest = 2131361809;
    public static int activity_splash = 2131361810;
    public static int activity_stream_settings = 2131361811;
    /**
     * The four app_grid entries take the consecutive values 2131361812 to 2131361815, and each
     * small variant sits one above its full-size name.
     */
    public static int app_grid_item = 2131361812;
    public static int app_grid_item_small = 2131361813;
    public static int app_grid_view = 2131361814;
    public static int app_grid_view_small = 2131361815;
    public static int in_app_notification = 2131361817;
    public static int item_session = 2131361819;
    /**
     * pc_grid_item and pc_grid_view follow at 2131361826 and 2131361827, after a gap from
     * item_session at 2131361819.
     */
    public static int pc_grid_item = 2131361826;
    public static int pc_grid_view = 2131361827;
    public static int skeleton_game_card = 2131361828;
    public static int skeleton_news_card = 2131361829;
}
