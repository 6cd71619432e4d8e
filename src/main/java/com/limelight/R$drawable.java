/*
 * Maps drawable names to int values that rise with the alphabetical order of the names, with gaps
 * where no field is declared. The fields are static but not final, so callers read each value at
 * run time.
 */
package com.limelight;

public abstract class R$drawable {
    /**
     * Lowest value in the class, with each of the two achievement card names exactly one apart.
     */
    public static int achievement_card_locked = 2131165184;
    public static int achievement_card_unlocked = 2131165185;
    public static int banner_gradient_overlay = 2131165194;
    public static int banner_purple = 2131165195;
    public static int button_blue_gradient = 2131165197;
    public static int card_bg = 2131165204;
    public static int category_chip_bg = 2131165207;
    public static int category_chip_selected_bg = 2131165208;
    public static int cloudplay_logo = 2131165212;
    public static int dot_active = 2131165235;
    public static int dot_inactive = 2131165236;
    public static int game_card_placeholder = 2131165243;
    public static int ic_channel = 2131165250;
    public static int ic_computer = 2131165251;
    public static int ic_lock = 2131165255;
    public static int ic_notification = 2131165260;
    public static int ic_pc_offline = 2131165261;
    public static int ic_play = 2131165262;
    public static int ic_settings = 2131165264;
    public static int no_app_image = 2131165271;
    /**
     * The three ping dot values are consecutive, 2131165285 to 2131165287, matching their green,
     * red, yellow name order.
     */
    public static int ping_dot_green = 2131165285;
    public static int ping_dot_red = 2131165286;
    public static int ping_dot_yellow = 2131165287;
    public static int placeholder_game = 2131165289;
    public static int points_badge_gold = 2131165293;
    public static int points_badge_gray = 2131165294;
    public static int tag_bg = 2131165299;
    public static int tariff_card_primary = 2131165300;
}
