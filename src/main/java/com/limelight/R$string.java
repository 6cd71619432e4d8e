/*
 * Maps string names to int values through static fields that are not final, so callers read each
 * number at run time. Values rise with the alphabetical order of the names and skip numbers that
 * have no field here. A value therefore cannot be worked out from a neighbouring name. Related
 * messages form runs by shared prefix, such as addpc_, applist_, conn_, nettest_, pair_,
 * pcview_menu_, perf_overlay_, scut_, unpair and wol_.
 */
package com.limelight;

/**
 * Cannot be instantiated directly, so only the static fields are read, through the class name.
 */
public abstract class R$string {
    /**
     * Lowest value in the class is 2131558400. The addpc_ run is consecutive up to 2131558404 and
     * then jumps to 2131558410.
     */
    public static int addpc_enter_ip = 2131558400;
    public static int addpc_fail = 2131558401;
    public static int addpc_success = 2131558402;
    public static int addpc_unknown_host = 2131558403;
    public static int addpc_wrong_sitelocal = 2131558404;
    public static int applist_connect_msg = 2131558410;
    public static int applist_menu_details = 2131558413;
    public static int applist_menu_hide_app = 2131558414;
    public static int applist_menu_quit = 2131558415;
    public static int applist_menu_quit_and_start = 2131558416;
    public static int applist_menu_resume = 2131558417;
    public static int applist_menu_scut = 2131558418;
    public static int applist_quit_app = 2131558420;
    public static int applist_quit_confirmation = 2131558421;
    public static int applist_quit_fail = 2131558422;
    public static int applist_quit_success = 2131558423;
    public static int applist_refresh_msg = 2131558426;
    public static int applist_refresh_title = 2131558427;
    public static int check_ports_msg = 2131558440;
    public static int conn_client_latency = 2131558459;
    public static int conn_client_latency_hw = 2131558460;
    public static int conn_error_msg = 2131558461;
    public static int conn_error_title = 2131558462;
    /**
     * In msg and title pairs the msg name sorts first and so has the lower value. For example,
     * conn_establishing_msg is 2131558463 against 2131558464 for its title.
     */
    public static int conn_establishing_msg = 2131558463;
    public static int conn_establishing_title = 2131558464;
    public static int conn_hardware_latency = 2131558465;
    public static int conn_starting = 2131558467;
    public static int conn_terminated_msg = 2131558468;
    public static int conn_terminated_title = 2131558469;
    public static int delete_pc_msg = 2131558553;
    public static int early_termination_error = 2131558557;
    public static int error_404 = 2131558558;
    public static int error_code_prefix = 2131558559;
    public static int error_manager_not_running = 2131558560;
    public static int error_pc_offline = 2131558561;
    public static int error_unknown_host = 2131558562;
    public static int error_usb_prohibited = 2131558563;
    public static int fps_suffix_fps = 2131558569;
    public static int frame_conversion_error = 2131558570;
    public static int help = 2131558576;
    public static int help_loading_msg = 2131558577;
    public static int help_loading_title = 2131558578;
    public static int lost_connection = 2131558580;
    public static int message_decoding_error = 2131558581;
    public static int message_decoding_reset = 2131558582;
    public static int msg_add_pc = 2131558583;
    /**
     * The nettest_ fields run without a gap from 2131558584 to 2131558590, with the text_ names
     * before the title_ names.
     */
    public static int nettest_text_blocked = 2131558584;
    public static int nettest_text_failure = 2131558585;
    public static int nettest_text_inconclusive = 2131558586;
    public static int nettest_text_success = 2131558587;
    public static int nettest_text_waiting = 2131558588;
    public static int nettest_title_done = 2131558589;
    public static int nettest_title_waiting = 2131558590;
    /**
     * no, at 2131558591, and yes, at 2131558763, lie far apart because ordering goes by name, so
     * their values have no fixed offset from each other.
     */
    public static int no = 2131558591;
    public static int no_frame_received_error = 2131558592;
    public static int no_video_received_error = 2131558593;
    public static int pair_already_in_progress = 2131558598;
    public static int pair_fail = 2131558599;
    public static int pair_incorrect_pin = 2131558600;
    public static int pair_pairing_msg = 2131558602;
    public static int pair_pairing_title = 2131558603;
    public static int pair_pc_ingame = 2131558604;
    public static int pair_pc_offline = 2131558605;
    public static int pairing = 2131558606;
    public static int pcview_menu_app_list = 2131558607;
    public static int pcview_menu_delete_pc = 2131558608;
    public static int pcview_menu_details = 2131558609;
    public static int pcview_menu_eol = 2131558610;
    public static int pcview_menu_header_offline = 2131558611;
    public static int pcview_menu_header_online = 2131558612;
    public static int pcview_menu_header_unknown = 2131558613;
    public static int pcview_menu_pair_pc = 2131558614;
    public static int pcview_menu_send_wol = 2131558615;
    public static int pcview_menu_test_network = 2131558616;
    /**
     * The perf_overlay_ fields fill 2131558618 to 2131558625 with no gap.
     */
    public static int perf_overlay_decoder = 2131558618;
    public static int perf_overlay_dectime = 2131558619;
    public static int perf_overlay_hostprocessinglatency = 2131558620;
    public static int perf_overlay_incomingfps = 2131558621;
    public static int perf_overlay_netdrops = 2131558622;
    public static int perf_overlay_netlatency = 2131558623;
    public static int perf_overlay_renderingfps = 2131558624;
    public static int perf_overlay_streamdetails = 2131558625;
    public static int poor_connection_msg = 2131558626;
    /**
     * The four resolution_prefix_native entries are consecutive, with the plain form first, then
     * fullscreen, landscape and portrait.
     */
    public static int resolution_prefix_native = 2131558634;
    public static int resolution_prefix_native_fullscreen = 2131558635;
    public static int resolution_prefix_native_landscape = 2131558636;
    public static int resolution_prefix_native_portrait = 2131558637;
    public static int scut_deleted_pc = 2131558638;
    public static int scut_invalid_app_id = 2131558639;
    public static int scut_invalid_uuid = 2131558640;
    public static int scut_not_paired = 2131558641;
    public static int scut_pc_not_found = 2131558642;
    public static int slow_connection_msg = 2131558644;
    public static int text_native_res_dialog = 2131558694;
    public static int title_add_pc = 2131558695;
    public static int title_decoding_error = 2131558720;
    public static int title_decoding_reset = 2131558721;
    public static int title_details = 2131558722;
    public static int title_native_fps_dialog = 2131558731;
    public static int title_native_res_dialog = 2131558732;
    public static int toast_controller_type_changed = 2131558746;
    public static int toast_reset_osc_success = 2131558747;
    public static int unable_to_pin_shortcut = 2131558748;
    /**
     * unpair_error, unpair_fail, unpair_success and unpairing take 2131558749 to 2131558752 in
     * name order.
     */
    public static int unpair_error = 2131558749;
    public static int unpair_fail = 2131558750;
    public static int unpair_success = 2131558751;
    public static int unpairing = 2131558752;
    public static int video_decoder_init_failed = 2131558753;
    public static int wol_fail = 2131558758;
    public static int wol_no_mac = 2131558759;
    public static int wol_pc_online = 2131558760;
    public static int wol_waking_msg = 2131558761;
    /**
     * Highest value in the class.
     */
    public static int yes = 2131558763;
}
