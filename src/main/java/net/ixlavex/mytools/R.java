package net.ixlavex.mytools;

public final class R {
    private R() {}

    public static final class color {

        public static int window_bg = 0x7f04005a;

        private color() {}
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f060068;

        public static int ic_launcher_foreground = 0x7f060069;

        public static int ic_launcher_monochrome = 0x7f06006a;

        public static int ic_stat_intercom = 0x7f06006f;

        public static int ic_stat_sync = 0x7f060070;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class plurals {

        public static int intercom_delete_messages_title = 0x7f0c0000;

        public static int intercom_notif_sharing_location = 0x7f0c0001;

        public static int intercom_send_to_devices = 0x7f0c0002;

        public static int loc_ago_days = 0x7f0c0003;

        public static int loc_ago_hours = 0x7f0c0004;

        public static int loc_ago_minutes = 0x7f0c0005;

        public static int restore_count_calls = 0x7f0c0006;

        public static int restore_count_notifications = 0x7f0c0007;

        public static int restore_count_sms = 0x7f0c0008;

        public static int restore_skipped = 0x7f0c0009;

        public static int sync_notifier_title = 0x7f0c000a;

        private plurals() {}
    }

    public static final class string {

        public static int access_a11y_calls_text = 0x7f0d001d;

        public static int access_a11y_title = 0x7f0d001e;

        public static int access_a11y_toasts_text = 0x7f0d001f;

        public static int access_agree_continue = 0x7f0d0020;

        public static int access_app_info = 0x7f0d0021;

        public static int access_battery_lite_text = 0x7f0d0022;

        public static int access_battery_text = 0x7f0d0023;

        public static int access_battery_title = 0x7f0d0024;

        public static int access_call_text = 0x7f0d0025;

        public static int access_call_title = 0x7f0d0026;

        public static int access_choose = 0x7f0d0027;

        public static int access_disclosure_notifications_body = 0x7f0d0028;

        public static int access_disclosure_notifications_title = 0x7f0d0029;

        public static int access_disclosure_toasts_body = 0x7f0d002a;

        public static int access_disclosure_toasts_title = 0x7f0d002b;

        public static int access_dismiss = 0x7f0d002c;

        public static int access_done = 0x7f0d002d;

        public static int access_grant = 0x7f0d002e;

        public static int access_log_folder_text = 0x7f0d002f;

        public static int access_log_folder_title = 0x7f0d0030;

        public static int access_not_now = 0x7f0d0031;

        public static int access_notification_text = 0x7f0d0032;

        public static int access_notification_title = 0x7f0d0033;

        public static int access_open = 0x7f0d0034;

        public static int access_open_list = 0x7f0d0035;

        public static int access_pause_text = 0x7f0d0036;

        public static int access_pause_title = 0x7f0d0037;

        public static int access_restricted_hint = 0x7f0d0038;

        public static int access_sms_text = 0x7f0d0039;

        public static int access_sms_title = 0x7f0d003a;

        public static int access_storage_text = 0x7f0d003b;

        public static int access_storage_title = 0x7f0d003c;

        public static int access_vendor_huawei = 0x7f0d003d;

        public static int access_vendor_oppo = 0x7f0d003e;

        public static int access_vendor_other = 0x7f0d003f;

        public static int access_vendor_samsung = 0x7f0d0040;

        public static int access_vendor_text = 0x7f0d0041;

        public static int access_vendor_title = 0x7f0d0042;

        public static int access_vendor_vivo = 0x7f0d0043;

        public static int access_vendor_xiaomi = 0x7f0d0044;

        public static int app_back = 0x7f0d0046;

        public static int app_name = 0x7f0d0047;

        public static int app_notification_service_label = 0x7f0d0048;

        public static int app_toast_service_label = 0x7f0d0049;

        public static int bridge_address_label = 0x7f0d004d;

        public static int bridge_cert_not_trusted = 0x7f0d004e;

        public static int bridge_cert_refused = 0x7f0d004f;

        public static int bridge_cert_trusted = 0x7f0d0050;

        public static int bridge_connected = 0x7f0d0051;

        public static int bridge_connecting = 0x7f0d0052;

        public static int bridge_forget_cert = 0x7f0d0053;

        public static int bridge_intro = 0x7f0d0054;

        public static int bridge_no_address = 0x7f0d0055;

        public static int bridge_not_a_bridge = 0x7f0d0056;

        public static int bridge_refused_message = 0x7f0d0057;

        public static int bridge_scan_qr = 0x7f0d0058;

        public static int bridge_server_answered = 0x7f0d0059;

        public static int bridge_set_password_first = 0x7f0d005a;

        public static int bridge_status_line = 0x7f0d005b;

        public static int bridge_switched_off = 0x7f0d005c;

        public static int bridge_test = 0x7f0d005d;

        public static int bridge_testing = 0x7f0d005e;

        public static int bridge_title = 0x7f0d005f;

        public static int bridge_token_label = 0x7f0d0060;

        public static int bridge_token_not_accepted = 0x7f0d0061;

        public static int bridge_trust_cert = 0x7f0d0062;

        public static int bridge_use = 0x7f0d0063;

        public static int bridge_use_intercom_hint = 0x7f0d0064;

        public static int bridge_use_sync_hint = 0x7f0d0065;

        public static int bridge_works = 0x7f0d0066;

        public static int calls_audio_source = 0x7f0d0078;

        public static int calls_audio_source_hint = 0x7f0d0079;

        public static int calls_cancel = 0x7f0d007a;

        public static int calls_close = 0x7f0d007b;

        public static int calls_delete = 0x7f0d007c;

        public static int calls_delete_body_keep_file = 0x7f0d007d;

        public static int calls_delete_body_with_file = 0x7f0d007e;

        public static int calls_delete_keep_file = 0x7f0d007f;

        public static int calls_delete_title = 0x7f0d0080;

        public static int calls_delete_with_file = 0x7f0d0081;

        public static int calls_direction_blocked = 0x7f0d0082;

        public static int calls_direction_incoming = 0x7f0d0083;

        public static int calls_direction_missed = 0x7f0d0084;

        public static int calls_direction_outgoing = 0x7f0d0085;

        public static int calls_direction_rejected = 0x7f0d0086;

        public static int calls_duration_fmt = 0x7f0d0421;

        public static int calls_force_comm = 0x7f0d0087;

        public static int calls_force_comm_hint = 0x7f0d0088;

        public static int calls_gain = 0x7f0d0089;

        public static int calls_has_file = 0x7f0d0422;

        public static int calls_legal = 0x7f0d008a;

        public static int calls_none = 0x7f0d008b;

        public static int calls_play = 0x7f0d008c;

        public static int calls_record_auto = 0x7f0d008d;

        public static int calls_record_auto_hint = 0x7f0d008e;

        public static int calls_settings_cd = 0x7f0d008f;

        public static int calls_settings_title = 0x7f0d0090;

        public static int calls_source_call = 0x7f0d0091;

        public static int calls_source_call_hint = 0x7f0d0092;

        public static int calls_source_communication = 0x7f0d0093;

        public static int calls_source_communication_hint = 0x7f0d0094;

        public static int calls_source_mic = 0x7f0d0095;

        public static int calls_source_mic_hint = 0x7f0d0096;

        public static int calls_source_recognition = 0x7f0d0097;

        public static int calls_source_recognition_hint = 0x7f0d0098;

        public static int calls_stop = 0x7f0d0099;

        public static int calls_title = 0x7f0d009a;

        public static int cast_detail_connected = 0x7f0d009b;

        public static int cast_detail_linked = 0x7f0d009c;

        public static int cast_detail_not_drawing = 0x7f0d009d;

        public static int cast_detail_off = 0x7f0d009e;

        public static int cast_detail_start_shizuku = 0x7f0d009f;

        public static int cast_detail_starting = 0x7f0d00a0;

        public static int cast_detail_taken_over = 0x7f0d00a1;

        public static int cast_detail_waiting = 0x7f0d00a2;

        public static int cast_err_helper_died = 0x7f0d00a3;

        public static int cast_err_helper_start = 0x7f0d00a4;

        public static int cast_err_no_service = 0x7f0d00a5;

        public static int cast_err_permission_refused = 0x7f0d00a6;

        public static int cast_full_screen = 0x7f0d00a7;

        public static int cast_headline_connecting = 0x7f0d00a8;

        public static int cast_headline_failed = 0x7f0d00a9;

        public static int cast_headline_no_shizuku = 0x7f0d00aa;

        public static int cast_headline_off = 0x7f0d00ab;

        public static int cast_headline_showing = 0x7f0d00ac;

        public static int cast_headline_taken_over = 0x7f0d00ad;

        public static int cast_headline_waiting = 0x7f0d00ae;

        public static int cast_hint = 0x7f0d00af;

        public static int cast_notif_casting = 0x7f0d00b0;

        public static int cast_notif_connecting = 0x7f0d00b1;

        public static int cast_notif_needs_shizuku = 0x7f0d00b2;

        public static int cast_notif_ready = 0x7f0d00b3;

        public static int cast_notif_showing = 0x7f0d00b4;

        public static int cast_notif_taken_over = 0x7f0d00b5;

        public static int cast_off = 0x7f0d00b6;

        public static int cast_placeholder_waiting = 0x7f0d00b7;

        public static int cast_resolution_auto = 0x7f0d00b8;

        public static int cast_resolution_note = 0x7f0d00b9;

        public static int cast_resolution_recommended = 0x7f0d00ba;

        public static int cast_resolution_title = 0x7f0d00bb;

        public static int cast_shizuku_ask = 0x7f0d00bc;

        public static int cast_shizuku_steps = 0x7f0d00bd;

        public static int cast_shizuku_why_text = 0x7f0d00be;

        public static int cast_shizuku_why_title = 0x7f0d00bf;

        public static int cast_starting = 0x7f0d00c0;

        public static int cast_title = 0x7f0d00c1;

        public static int full_version_text = 0x7f0d00d6;

        public static int full_version_title = 0x7f0d00d7;

        public static int full_version_url = 0x7f0d00d8;

        public static int full_version_where = 0x7f0d00d9;

        public static int help_appearance_p_the_app_follows_your_device = 0x7f0d00da;

        public static int help_appearance_title = 0x7f0d00db;

        public static int help_applist_b_the_app_s_list_comes = 0x7f0d00dc;

        public static int help_applist_b_the_text_files_only_receive = 0x7f0d00dd;

        public static int help_applist_deleting_in_a_text = 0x7f0d00de;

        public static int help_applist_deleting_in_a_text_lead = 0x7f0d00df;

        public static int help_applist_deleting_in_the_app = 0x7f0d00e0;

        public static int help_applist_deleting_in_the_app_lead = 0x7f0d00e1;

        public static int help_applist_p_that_means = 0x7f0d00e2;

        public static int help_applist_restore = 0x7f0d00e3;

        public static int help_applist_restore_details = 0x7f0d00e4;

        public static int help_applist_restore_details_lead = 0x7f0d00e5;

        public static int help_applist_restore_lead = 0x7f0d00e6;

        public static int help_applist_restore_pairing = 0x7f0d00e7;

        public static int help_applist_restore_pairing_lead = 0x7f0d00e8;

        public static int help_applist_title = 0x7f0d00e9;

        public static int help_bridge_address = 0x7f0d00ea;

        public static int help_bridge_address_lead = 0x7f0d00eb;

        public static int help_bridge_forget = 0x7f0d00ec;

        public static int help_bridge_forget_lead = 0x7f0d00ed;

        public static int help_bridge_p_without_a_bridge_devices = 0x7f0d00ee;

        public static int help_bridge_scan = 0x7f0d00ef;

        public static int help_bridge_scan_lead = 0x7f0d00f0;

        public static int help_bridge_status = 0x7f0d00f1;

        public static int help_bridge_status_lead = 0x7f0d00f2;

        public static int help_bridge_test = 0x7f0d00f3;

        public static int help_bridge_test_lead = 0x7f0d00f4;

        public static int help_bridge_title = 0x7f0d00f5;

        public static int help_bridge_token = 0x7f0d00f6;

        public static int help_bridge_token_lead = 0x7f0d00f7;

        public static int help_bridge_trust = 0x7f0d00f8;

        public static int help_bridge_trust_lead = 0x7f0d00f9;

        public static int help_bridge_use = 0x7f0d00fa;

        public static int help_bridge_use_lead = 0x7f0d00fb;

        public static int help_calls_call_settings = 0x7f0d00fc;

        public static int help_calls_call_settings_lead = 0x7f0d00fd;

        public static int help_calls_deleting = 0x7f0d00fe;

        public static int help_calls_deleting_lead = 0x7f0d00ff;

        public static int help_calls_headphones = 0x7f0d0100;

        public static int help_calls_headphones_lead = 0x7f0d0101;

        public static int help_calls_needed = 0x7f0d0102;

        public static int help_calls_needed_lead = 0x7f0d0103;

        public static int help_calls_p_every_call_is_added_to = 0x7f0d0104;

        public static int help_calls_p_laws_about_recording_calls_diffe = 0x7f0d0105;

        public static int help_calls_playing = 0x7f0d0106;

        public static int help_calls_playing_lead = 0x7f0d0107;

        public static int help_calls_recording = 0x7f0d0108;

        public static int help_calls_recording_lead = 0x7f0d0109;

        public static int help_calls_silent_recordings = 0x7f0d010a;

        public static int help_calls_silent_recordings_lead = 0x7f0d010b;

        public static int help_calls_title = 0x7f0d010c;

        public static int help_files_calls_name_txt = 0x7f0d010d;

        public static int help_files_calls_name_txt_lead = 0x7f0d010e;

        public static int help_files_notifications_allnotifications_t = 0x7f0d010f;

        public static int help_files_notifications_allnotifications_t_lead = 0x7f0d0110;

        public static int help_files_notifications_appname_txt = 0x7f0d0111;

        public static int help_files_notifications_appname_txt_lead = 0x7f0d0112;

        public static int help_files_p_files_are_saved_under_sdcard = 0x7f0d0113;

        public static int help_files_p_without_storage_access_the_entri = 0x7f0d0114;

        public static int help_files_sms_messages_sendername_txt = 0x7f0d0115;

        public static int help_files_sms_messages_sendername_txt_lead = 0x7f0d0116;

        public static int help_files_title = 0x7f0d0117;

        public static int help_intercom_add_by_ip_address = 0x7f0d0118;

        public static int help_intercom_add_by_ip_address_lead = 0x7f0d0119;

        public static int help_intercom_auto_delete_received = 0x7f0d011a;

        public static int help_intercom_auto_delete_received_lead = 0x7f0d011b;

        public static int help_intercom_auto_delete_sent = 0x7f0d011c;

        public static int help_intercom_auto_delete_sent_lead = 0x7f0d011d;

        public static int help_intercom_b_intercom_messages_are_stored_ins = 0x7f0d011e;

        public static int help_intercom_b_it_only_works_inside_one = 0x7f0d011f;

        public static int help_intercom_b_listen_to_the_message_the = 0x7f0d0120;

        public static int help_intercom_b_messages_are_encrypted_with_a = 0x7f0d0121;

        public static int help_intercom_b_sent_and_received_messages_are = 0x7f0d0122;

        public static int help_intercom_b_tick_one_or_more_devices = 0x7f0d0123;

        public static int help_intercom_beep_before_a_message = 0x7f0d0124;

        public static int help_intercom_beep_before_a_message_lead = 0x7f0d0125;

        public static int help_intercom_device_name = 0x7f0d0126;

        public static int help_intercom_device_name_lead = 0x7f0d0127;

        public static int help_intercom_group_password = 0x7f0d0128;

        public static int help_intercom_group_password_lead = 0x7f0d0129;

        public static int help_intercom_h_good_to_know = 0x7f0d012a;

        public static int help_intercom_h_receiving = 0x7f0d012b;

        public static int help_intercom_h_sending = 0x7f0d012c;

        public static int help_intercom_h_setting_up = 0x7f0d012d;

        public static int help_intercom_minimum_volume = 0x7f0d012e;

        public static int help_intercom_minimum_volume_lead = 0x7f0d012f;

        public static int help_intercom_p_send_a_short_voice_message = 0x7f0d0130;

        public static int help_intercom_pair_with_a_qr = 0x7f0d0131;

        public static int help_intercom_pair_with_a_qr_lead = 0x7f0d0132;

        public static int help_intercom_push_to_talk = 0x7f0d0133;

        public static int help_intercom_push_to_talk_lead = 0x7f0d0134;

        public static int help_intercom_receive_messages = 0x7f0d0135;

        public static int help_intercom_receive_messages_lead = 0x7f0d0136;

        public static int help_intercom_title = 0x7f0d0137;

        public static int help_keep_battery_optimization = 0x7f0d0138;

        public static int help_keep_battery_optimization_lead = 0x7f0d0139;

        public static int help_keep_p_once_the_permissions_above_are = 0x7f0d013a;

        public static int help_keep_pause_app_activity = 0x7f0d013b;

        public static int help_keep_pause_app_activity_lead = 0x7f0d013c;

        public static int help_keep_title = 0x7f0d013d;

        public static int help_keep_your_device_maker_s = 0x7f0d013e;

        public static int help_keep_your_device_maker_s_lead = 0x7f0d013f;

        public static int help_lic_android_lame_by_alexey = 0x7f0d0140;

        public static int help_lic_android_lame_by_alexey_lead = 0x7f0d0141;

        public static int help_lic_androidx_including_camerax_jetpa = 0x7f0d0142;

        public static int help_lic_androidx_including_camerax_jetpa_lead = 0x7f0d0143;

        public static int help_lic_lame_desc_full = 0x7f0d0144;

        public static int help_lic_lame_desc_lite = 0x7f0d0145;

        public static int help_lic_lame_lead = 0x7f0d0146;

        public static int help_lic_link_apache_license_2_0 = 0x7f0d0147;

        public static int help_lic_link_lame_for_android_source = 0x7f0d0148;

        public static int help_lic_link_lame_project = 0x7f0d0149;

        public static int help_lic_link_lgpl_2_1_license = 0x7f0d014a;

        public static int help_lic_link_lgpl_3_0_license = 0x7f0d014b;

        public static int help_lic_link_openstreetmap_copyright = 0x7f0d014c;

        public static int help_lic_map_data_openstreetmap_contribut = 0x7f0d014d;

        public static int help_lic_map_data_openstreetmap_contribut_lead = 0x7f0d014e;

        public static int help_lic_p_mytools_is_built_with_open = 0x7f0d014f;

        public static int help_lic_p_the_encoder_is_a_separate = 0x7f0d0150;

        public static int help_lic_title = 0x7f0d0151;

        public static int help_lite_application_list = 0x7f0d0152;

        public static int help_lite_application_list_lead = 0x7f0d0153;

        public static int help_lite_battery = 0x7f0d0154;

        public static int help_lite_battery_lead = 0x7f0d0155;

        public static int help_lite_log_folder = 0x7f0d0156;

        public static int help_lite_log_folder_lead = 0x7f0d0157;

        public static int help_lite_p_mytools_lite_is_the_version = 0x7f0d0158;

        public static int help_lite_p_the_complete_version_can_be = 0x7f0d0159;

        public static int help_lite_sms_messages_and_calls = 0x7f0d015a;

        public static int help_lite_sms_messages_and_calls_lead = 0x7f0d015b;

        public static int help_lite_title = 0x7f0d015c;

        public static int help_lite_url_label = 0x7f0d015d;

        public static int help_loc_bridge = 0x7f0d015e;

        public static int help_loc_bridge_lead = 0x7f0d015f;

        public static int help_loc_devices_and_people = 0x7f0d0160;

        public static int help_loc_devices_and_people_lead = 0x7f0d0161;

        public static int help_loc_h_setting_up = 0x7f0d0162;

        public static int help_loc_h_sharing = 0x7f0d0163;

        public static int help_loc_h_the_map = 0x7f0d0164;

        public static int help_loc_let_me_find_this = 0x7f0d0165;

        public static int help_loc_let_me_find_this_lead = 0x7f0d0166;

        public static int help_loc_let_others_find_me = 0x7f0d0167;

        public static int help_loc_let_others_find_me_lead = 0x7f0d0168;

        public static int help_loc_needs_a_group = 0x7f0d0169;

        public static int help_loc_needs_a_group_lead = 0x7f0d016a;

        public static int help_loc_openstreetmap = 0x7f0d016b;

        public static int help_loc_openstreetmap_lead = 0x7f0d016c;

        public static int help_loc_p_see_your_own_devices_and = 0x7f0d016d;

        public static int help_loc_ring = 0x7f0d016e;

        public static int help_loc_ring_lead = 0x7f0d016f;

        public static int help_loc_safety = 0x7f0d0170;

        public static int help_loc_safety_lead = 0x7f0d0171;

        public static int help_loc_send_my_location = 0x7f0d0172;

        public static int help_loc_send_my_location_lead = 0x7f0d0173;

        public static int help_loc_share_with = 0x7f0d0174;

        public static int help_loc_share_with_lead = 0x7f0d0175;

        public static int help_loc_the_notification = 0x7f0d0176;

        public static int help_loc_the_notification_lead = 0x7f0d0177;

        public static int help_loc_title = 0x7f0d0178;

        public static int help_loc_update_location = 0x7f0d0179;

        public static int help_loc_update_location_lead = 0x7f0d017a;

        public static int help_loc_while_the_map_is = 0x7f0d017b;

        public static int help_loc_while_the_map_is_lead = 0x7f0d017c;

        public static int help_notif_b_above_the_list_there_is = 0x7f0d017d;

        public static int help_notif_b_below_it_tick_types_to = 0x7f0d017e;

        public static int help_notif_b_below_the_dismissed_line_is = 0x7f0d017f;

        public static int help_notif_b_notifications_that_are_still_wai = 0x7f0d0180;

        public static int help_notif_b_the_same_notification_on_several = 0x7f0d0181;

        public static int help_notif_categories = 0x7f0d0182;

        public static int help_notif_categories_lead = 0x7f0d0183;

        public static int help_notif_delete = 0x7f0d0184;

        public static int help_notif_delete_all_from_this = 0x7f0d0185;

        public static int help_notif_delete_all_from_this_2 = 0x7f0d0186;

        public static int help_notif_delete_all_from_this_2_lead = 0x7f0d0187;

        public static int help_notif_delete_all_from_this_3 = 0x7f0d0188;

        public static int help_notif_delete_all_from_this_3_lead = 0x7f0d0189;

        public static int help_notif_delete_all_from_this_lead = 0x7f0d018a;

        public static int help_notif_delete_lead = 0x7f0d018b;

        public static int help_notif_disable_all_notification_types = 0x7f0d018c;

        public static int help_notif_disable_all_notification_types_lead = 0x7f0d018d;

        public static int help_notif_disable_for_this_app = 0x7f0d018e;

        public static int help_notif_disable_for_this_app_lead = 0x7f0d018f;

        public static int help_notif_disable_this_notification_type = 0x7f0d0190;

        public static int help_notif_disable_this_notification_type_lead = 0x7f0d0191;

        public static int help_notif_dismiss = 0x7f0d0192;

        public static int help_notif_dismiss_all_from_this = 0x7f0d0193;

        public static int help_notif_dismiss_all_from_this_2 = 0x7f0d0194;

        public static int help_notif_dismiss_all_from_this_2_lead = 0x7f0d0195;

        public static int help_notif_dismiss_all_from_this_lead = 0x7f0d0196;

        public static int help_notif_dismiss_lead = 0x7f0d0197;

        public static int help_notif_h_dismissing = 0x7f0d0198;

        public static int help_notif_h_filtering_the_list = 0x7f0d0199;

        public static int help_notif_h_tapping_an_entry = 0x7f0d019a;

        public static int help_notif_h_types = 0x7f0d019b;

        public static int help_notif_jump_to_dismissed = 0x7f0d019c;

        public static int help_notif_jump_to_dismissed_lead = 0x7f0d019d;

        public static int help_notif_notification = 0x7f0d019e;

        public static int help_notif_notification_lead = 0x7f0d019f;

        public static int help_notif_ongoing = 0x7f0d01a0;

        public static int help_notif_ongoing_lead = 0x7f0d01a1;

        public static int help_notif_open = 0x7f0d01a2;

        public static int help_notif_open_lead = 0x7f0d01a3;

        public static int help_notif_p_a_menu_offers = 0x7f0d01a4;

        public static int help_notif_p_a_notification_that_is_only = 0x7f0d01a5;

        public static int help_notif_p_every_delete_option_asks_for = 0x7f0d01a6;

        public static int help_notif_p_everything_shown_by_other_apps = 0x7f0d01a7;

        public static int help_notif_reply_on_device = 0x7f0d01a8;

        public static int help_notif_reply_on_device_lead = 0x7f0d01a9;

        public static int help_notif_reply_or_another_button = 0x7f0d01aa;

        public static int help_notif_reply_or_another_button_lead = 0x7f0d01ab;

        public static int help_notif_scrollbar = 0x7f0d01ac;

        public static int help_notif_scrollbar_lead = 0x7f0d01ad;

        public static int help_notif_the_notification_s_own = 0x7f0d01ae;

        public static int help_notif_the_notification_s_own_lead = 0x7f0d01af;

        public static int help_notif_title = 0x7f0d01b0;

        public static int help_notif_toast = 0x7f0d01b1;

        public static int help_notif_toast_lead = 0x7f0d01b2;

        public static int help_notifset_applications = 0x7f0d01b3;

        public static int help_notifset_applications_lead = 0x7f0d01b4;

        public static int help_notifset_applied_rules = 0x7f0d01b5;

        public static int help_notifset_applied_rules_lead = 0x7f0d01b6;

        public static int help_notifset_default_for_all_apps = 0x7f0d01b7;

        public static int help_notifset_default_for_all_apps_lead = 0x7f0d01b8;

        public static int help_notifset_included_excluded = 0x7f0d01b9;

        public static int help_notifset_included_excluded_lead = 0x7f0d01ba;

        public static int help_notifset_p_example_to_stop_logging_ongoing = 0x7f0d01bb;

        public static int help_notifset_p_open_them_with_the_gear = 0x7f0d01bc;

        public static int help_notifset_quick_buttons = 0x7f0d01bd;

        public static int help_notifset_quick_buttons_lead = 0x7f0d01be;

        public static int help_notifset_title = 0x7f0d01bf;

        public static int help_settings_general = 0x7f0d01c0;

        public static int help_settings_general_lead = 0x7f0d01c1;

        public static int help_settings_p_in_notification_settings_the_not = 0x7f0d01c2;

        public static int help_settings_p_the_settings_card_on_the = 0x7f0d01c3;

        public static int help_settings_the_same_settings_as = 0x7f0d01c4;

        public static int help_settings_the_same_settings_as_lead = 0x7f0d01c5;

        public static int help_settings_title = 0x7f0d01c6;

        public static int help_settings_updates = 0x7f0d01c7;

        public static int help_settings_updates_lead = 0x7f0d01c8;

        public static int help_sms_b_long_messages_that_arrive_in = 0x7f0d01c9;

        public static int help_sms_b_new_messages_are_logged_as = 0x7f0d01ca;

        public static int help_sms_b_the_first_time_sms_access = 0x7f0d01cb;

        public static int help_sms_b_the_sender_is_shown_by = 0x7f0d01cc;

        public static int help_sms_title = 0x7f0d01cd;

        public static int help_start_calls = 0x7f0d01ce;

        public static int help_start_calls_lead = 0x7f0d01cf;

        public static int help_start_intercom_sync_and_locations = 0x7f0d01d0;

        public static int help_start_intercom_sync_and_locations_lead = 0x7f0d01d1;

        public static int help_start_notifications = 0x7f0d01d2;

        public static int help_start_notifications_lead = 0x7f0d01d3;

        public static int help_start_p_if_an_option_is_greyed = 0x7f0d01d4;

        public static int help_start_p_mytools_asks_for_nothing_until = 0x7f0d01d5;

        public static int help_start_p_mytools_logs_notifications_toast = 0x7f0d01d6;

        public static int help_start_sms_messages = 0x7f0d01d7;

        public static int help_start_sms_messages_lead = 0x7f0d01d8;

        public static int help_start_title = 0x7f0d01d9;

        public static int help_sync_auto_dismiss_notifications_alrea = 0x7f0d01da;

        public static int help_sync_auto_dismiss_notifications_alrea_lead = 0x7f0d01db;

        public static int help_sync_b_a_device_that_was_switched = 0x7f0d01dc;

        public static int help_sync_b_dismissing_in_the_app_swipe = 0x7f0d01dd;

        public static int help_sync_b_the_notifications_list_shows_the = 0x7f0d01de;

        public static int help_sync_b_toasts_and_this_app_s = 0x7f0d01df;

        public static int help_sync_collect = 0x7f0d01e0;

        public static int help_sync_collect_lead = 0x7f0d01e1;

        public static int help_sync_h_how_it_works = 0x7f0d01e2;

        public static int help_sync_h_setting_up = 0x7f0d01e3;

        public static int help_sync_link_with_a_qr = 0x7f0d01e4;

        public static int help_sync_link_with_a_qr_lead = 0x7f0d01e5;

        public static int help_sync_notify_about_notifications_on = 0x7f0d01e6;

        public static int help_sync_notify_about_notifications_on_lead = 0x7f0d01e7;

        public static int help_sync_p_bridge = 0x7f0d01e8;

        public static int help_sync_p_link_your_devices_so_that = 0x7f0d01e9;

        public static int help_sync_sync_notifications = 0x7f0d01ea;

        public static int help_sync_sync_notifications_lead = 0x7f0d01eb;

        public static int help_sync_sync_password = 0x7f0d01ec;

        public static int help_sync_sync_password_lead = 0x7f0d01ed;

        public static int help_sync_title = 0x7f0d01ee;

        public static int help_title = 0x7f0d01ef;

        public static int help_toolbar_bridge = 0x7f0d01f0;

        public static int help_toolbar_bridge_lead = 0x7f0d01f1;

        public static int help_toolbar_colors = 0x7f0d01f2;

        public static int help_toolbar_colors_lead = 0x7f0d01f3;

        public static int help_toolbar_intercom = 0x7f0d01f4;

        public static int help_toolbar_intercom_lead = 0x7f0d01f5;

        public static int help_toolbar_notifications = 0x7f0d01f6;

        public static int help_toolbar_notifications_lead = 0x7f0d01f7;

        public static int help_toolbar_p_a_strip_above_every_screen = 0x7f0d01f8;

        public static int help_toolbar_push_to_talk = 0x7f0d01f9;

        public static int help_toolbar_push_to_talk_lead = 0x7f0d01fa;

        public static int help_toolbar_sync = 0x7f0d01fb;

        public static int help_toolbar_sync_lead = 0x7f0d01fc;

        public static int help_toolbar_title = 0x7f0d01fd;

        public static int help_updates_install_updates_automatically = 0x7f0d01fe;

        public static int help_updates_install_updates_automatically_lead = 0x7f0d01ff;

        public static int help_updates_p_switch_it_off_on_the = 0x7f0d0200;

        public static int help_updates_p_the_home_screen_has_an = 0x7f0d0201;

        public static int help_updates_title = 0x7f0d0202;

        public static int help_wd_b_copy_protected_video_does_not = 0x7f0d0203;

        public static int help_wd_b_expect_a_fraction_of_a = 0x7f0d0204;

        public static int help_wd_b_in_shizuku_pair_using_the = 0x7f0d0205;

        public static int help_wd_b_install_shizuku_then_turn_on = 0x7f0d0206;

        public static int help_wd_b_it_switches_itself_off_if = 0x7f0d0207;

        public static int help_wd_b_keep_the_wireless_display_screen = 0x7f0d0208;

        public static int help_wd_b_on_windows_press_windows_k = 0x7f0d0209;

        public static int help_wd_b_open_wireless_display_here_turn = 0x7f0d020a;

        public static int help_wd_b_shizuku_has_to_be_started = 0x7f0d020b;

        public static int help_wd_b_telling_android_to_offer_this = 0x7f0d020c;

        public static int help_wd_b_this_device_and_the_pc = 0x7f0d020d;

        public static int help_wd_full_screen = 0x7f0d020e;

        public static int help_wd_full_screen_lead = 0x7f0d020f;

        public static int help_wd_h_casting_to_this_device = 0x7f0d0210;

        public static int help_wd_h_good_to_know = 0x7f0d0211;

        public static int help_wd_h_setting_it_up = 0x7f0d0212;

        public static int help_wd_h_why_shizuku_is_needed = 0x7f0d0213;

        public static int help_wd_p_lets_a_windows_pc_or = 0x7f0d0214;

        public static int help_wd_resolution = 0x7f0d0215;

        public static int help_wd_resolution_lead = 0x7f0d0216;

        public static int help_wd_title = 0x7f0d0217;

        public static int home_calls_subtitle = 0x7f0d0219;

        public static int home_calls_title = 0x7f0d021a;

        public static int home_cast_subtitle = 0x7f0d021b;

        public static int home_cast_title = 0x7f0d021c;

        public static int home_close = 0x7f0d021d;

        public static int home_help_subtitle = 0x7f0d021e;

        public static int home_help_title = 0x7f0d021f;

        public static int home_intercom_subtitle = 0x7f0d0220;

        public static int home_intercom_title = 0x7f0d0221;

        public static int home_lite_unavailable = 0x7f0d0222;

        public static int home_locations_subtitle = 0x7f0d0223;

        public static int home_locations_title = 0x7f0d0224;

        public static int home_notifications_subtitle = 0x7f0d0225;

        public static int home_notifications_title = 0x7f0d0226;

        public static int home_open_page = 0x7f0d0227;

        public static int home_restore_subtitle = 0x7f0d0228;

        public static int home_restore_title = 0x7f0d0229;

        public static int home_settings_subtitle = 0x7f0d022a;

        public static int home_settings_title = 0x7f0d022b;

        public static int home_sms_empty = 0x7f0d022c;

        public static int home_sms_import = 0x7f0d022d;

        public static int home_sms_importing = 0x7f0d022e;

        public static int home_sms_subtitle = 0x7f0d022f;

        public static int home_sms_title = 0x7f0d0230;

        public static int home_sync_subtitle = 0x7f0d0231;

        public static int home_sync_title = 0x7f0d0232;

        public static int home_tagline = 0x7f0d0233;

        public static int home_theme_dark = 0x7f0d0234;

        public static int home_theme_light = 0x7f0d0235;

        public static int home_theme_system = 0x7f0d0236;

        public static int home_unavailable_call_recording = 0x7f0d0237;

        public static int home_unavailable_cast = 0x7f0d0238;

        public static int intercom_add = 0x7f0d023b;

        public static int intercom_add_by_ip = 0x7f0d023c;

        public static int intercom_add_dialog_body = 0x7f0d023d;

        public static int intercom_add_dialog_title = 0x7f0d023e;

        public static int intercom_added_by_address = 0x7f0d023f;

        public static int intercom_auto_delete_received = 0x7f0d0240;

        public static int intercom_auto_delete_sent = 0x7f0d0241;

        public static int intercom_beep_body = 0x7f0d0242;

        public static int intercom_beep_title = 0x7f0d0243;

        public static int intercom_bridge_confirm_body_group = 0x7f0d0244;

        public static int intercom_bridge_confirm_body_sync = 0x7f0d0245;

        public static int intercom_bridge_confirm_title = 0x7f0d0246;

        public static int intercom_bridge_set = 0x7f0d0247;

        public static int intercom_bridge_use_it = 0x7f0d0248;

        public static int intercom_cancel = 0x7f0d0249;

        public static int intercom_channel_name = 0x7f0d024a;

        public static int intercom_close = 0x7f0d024b;

        public static int intercom_delete = 0x7f0d024c;

        public static int intercom_delete_all_from = 0x7f0d024d;

        public static int intercom_delete_all_received_body = 0x7f0d024e;

        public static int intercom_delete_all_sent_body = 0x7f0d024f;

        public static int intercom_delete_all_to = 0x7f0d0250;

        public static int intercom_delete_message_body = 0x7f0d0251;

        public static int intercom_delete_message_title = 0x7f0d0252;

        public static int intercom_device_name_hint = 0x7f0d0253;

        public static int intercom_device_name_label = 0x7f0d0254;

        public static int intercom_devices_heading = 0x7f0d0255;

        public static int intercom_direction_received = 0x7f0d0256;

        public static int intercom_direction_sent = 0x7f0d0257;

        public static int intercom_discard = 0x7f0d0258;

        public static int intercom_done = 0x7f0d0259;

        public static int intercom_from_name = 0x7f0d025a;

        public static int intercom_generate_password = 0x7f0d025b;

        public static int intercom_group_password_hint = 0x7f0d025c;

        public static int intercom_group_password_label = 0x7f0d025d;

        public static int intercom_join = 0x7f0d025e;

        public static int intercom_join_body = 0x7f0d025f;

        public static int intercom_join_body_replace = 0x7f0d0260;

        public static int intercom_join_this_group = 0x7f0d0261;

        public static int intercom_join_title = 0x7f0d0262;

        public static int intercom_listen = 0x7f0d0263;

        public static int intercom_listen_stop = 0x7f0d0264;

        public static int intercom_message_ready = 0x7f0d0265;

        public static int intercom_messages_heading = 0x7f0d0266;

        public static int intercom_min_volume_hint = 0x7f0d0267;

        public static int intercom_min_volume_off = 0x7f0d0268;

        public static int intercom_min_volume_pct = 0x7f0d0269;

        public static int intercom_no_devices = 0x7f0d026a;

        public static int intercom_no_messages = 0x7f0d026b;

        public static int intercom_not_listening = 0x7f0d026c;

        public static int intercom_notif_also_internet = 0x7f0d026d;

        public static int intercom_notif_and = 0x7f0d026e;

        public static int intercom_notif_idle = 0x7f0d026f;

        public static int intercom_notif_listening = 0x7f0d0270;

        public static int intercom_notif_location_ready = 0x7f0d0271;

        public static int intercom_notif_stop_location = 0x7f0d0272;

        public static int intercom_notif_syncing = 0x7f0d0273;

        public static int intercom_notif_text = 0x7f0d0274;

        public static int intercom_open_settings = 0x7f0d0275;

        public static int intercom_pair_body = 0x7f0d0276;

        public static int intercom_pair_heading = 0x7f0d0277;

        public static int intercom_paired = 0x7f0d0278;

        public static int intercom_peer_also_bridge = 0x7f0d0279;

        public static int intercom_peer_offline = 0x7f0d027a;

        public static int intercom_peer_via_bridge = 0x7f0d027b;

        public static int intercom_play = 0x7f0d027c;

        public static int intercom_play_again = 0x7f0d027d;

        public static int intercom_push_to_talk = 0x7f0d027e;

        public static int intercom_qr_cd = 0x7f0d027f;

        public static int intercom_qr_dialog_title = 0x7f0d0280;

        public static int intercom_qr_need_wifi = 0x7f0d0281;

        public static int intercom_qr_warning = 0x7f0d0282;

        public static int intercom_receive_body = 0x7f0d0283;

        public static int intercom_receive_title = 0x7f0d0284;

        public static int intercom_record_button = 0x7f0d0285;

        public static int intercom_recording_progress = 0x7f0d0286;

        public static int intercom_release_to_send = 0x7f0d0287;

        public static int intercom_remove = 0x7f0d0288;

        public static int intercom_reply = 0x7f0d0289;

        public static int intercom_reply_status = 0x7f0d028a;

        public static int intercom_scan_camera_needed = 0x7f0d028b;

        public static int intercom_scan_not_web_address = 0x7f0d028c;

        public static int intercom_scan_point_bridge = 0x7f0d028d;

        public static int intercom_scan_point_other = 0x7f0d028e;

        public static int intercom_scan_qr = 0x7f0d028f;

        public static int intercom_scan_title = 0x7f0d0290;

        public static int intercom_scan_wrong_intercom = 0x7f0d0291;

        public static int intercom_scan_wrong_sync = 0x7f0d0292;

        public static int intercom_send = 0x7f0d0293;

        public static int intercom_sending_button = 0x7f0d0294;

        public static int intercom_settings_cd = 0x7f0d0295;

        public static int intercom_settings_title = 0x7f0d0296;

        public static int intercom_setup_group_body = 0x7f0d0297;

        public static int intercom_setup_group_title = 0x7f0d0298;

        public static int intercom_show_qr = 0x7f0d0299;

        public static int intercom_status_hold_button = 0x7f0d029a;

        public static int intercom_status_mic_allowed = 0x7f0d029b;

        public static int intercom_status_mic_failed = 0x7f0d029c;

        public static int intercom_status_mic_permission_needed = 0x7f0d029d;

        public static int intercom_status_not_reached = 0x7f0d029e;

        public static int intercom_status_sending = 0x7f0d029f;

        public static int intercom_status_sent_to = 0x7f0d02a0;

        public static int intercom_status_tick_one = 0x7f0d02a1;

        public static int intercom_status_tick_one_first = 0x7f0d02a2;

        public static int intercom_status_too_short = 0x7f0d02a3;

        public static int intercom_stop_button = 0x7f0d02a4;

        public static int intercom_tick_to_send = 0x7f0d02a5;

        public static int intercom_title = 0x7f0d02a6;

        public static int intercom_to_name = 0x7f0d02a7;

        public static int language_help = 0x7f0d02a8;

        public static int language_system = 0x7f0d02a9;

        public static int language_title = 0x7f0d02aa;

        public static int loc_advertise_body = 0x7f0d02ab;

        public static int loc_advertise_title = 0x7f0d02ac;

        public static int loc_ago_now = 0x7f0d02ad;

        public static int loc_agree_continue = 0x7f0d02ae;

        public static int loc_allow_always = 0x7f0d02af;

        public static int loc_allow_location = 0x7f0d02b0;

        public static int loc_app_settings = 0x7f0d02b1;

        public static int loc_asked = 0x7f0d02b2;

        public static int loc_asked_device = 0x7f0d02b3;

        public static int loc_asked_for_location = 0x7f0d02b4;

        public static int loc_battery = 0x7f0d02b5;

        public static int loc_battery_charging = 0x7f0d02b6;

        public static int loc_battery_unknown = 0x7f0d02b7;

        public static int loc_bg_body = 0x7f0d02b8;

        public static int loc_bg_title = 0x7f0d02b9;

        public static int loc_bridge_note = 0x7f0d02ba;

        public static int loc_cancel = 0x7f0d02bb;

        public static int loc_close = 0x7f0d02bc;

        public static int loc_consent_find = 0x7f0d02bd;

        public static int loc_consent_share = 0x7f0d02be;

        public static int loc_consent_title = 0x7f0d02bf;

        public static int loc_continue = 0x7f0d02c0;

        public static int loc_could_not_reach = 0x7f0d02c1;

        public static int loc_devices = 0x7f0d02c2;

        public static int loc_empty_body = 0x7f0d02c3;

        public static int loc_empty_title = 0x7f0d02c4;

        public static int loc_find_body_group = 0x7f0d02c5;

        public static int loc_find_body_no_group = 0x7f0d02c6;

        public static int loc_find_title = 0x7f0d02c7;

        public static int loc_i_can_find_it = 0x7f0d02c8;

        public static int loc_ignore = 0x7f0d02c9;

        public static int loc_intro = 0x7f0d02ca;

        public static int loc_is_ringing = 0x7f0d02cb;

        public static int loc_last_heard = 0x7f0d02cc;

        public static int loc_list_button = 0x7f0d02cd;

        public static int loc_list_item_no_location = 0x7f0d02ce;

        public static int loc_needs_permission = 0x7f0d02cf;

        public static int loc_no_devices = 0x7f0d02d0;

        public static int loc_no_other_sync = 0x7f0d02d1;

        public static int loc_no_people = 0x7f0d02d2;

        public static int loc_not_now = 0x7f0d02d3;

        public static int loc_old_bridge = 0x7f0d02d4;

        public static int loc_only_while_open = 0x7f0d02d5;

        public static int loc_open_settings = 0x7f0d02d6;

        public static int loc_other_devices_body = 0x7f0d02d7;

        public static int loc_other_devices_title = 0x7f0d02d8;

        public static int loc_people = 0x7f0d02d9;

        public static int loc_people_can_locate = 0x7f0d02da;

        public static int loc_perm_always = 0x7f0d02db;

        public static int loc_perm_foreground = 0x7f0d02dc;

        public static int loc_perm_none = 0x7f0d02dd;

        public static int loc_person_off = 0x7f0d02de;

        public static int loc_person_off_seen = 0x7f0d02df;

        public static int loc_person_on = 0x7f0d02e0;

        public static int loc_person_on_seen = 0x7f0d02e1;

        public static int loc_position_measured = 0x7f0d02e2;

        public static int loc_position_measured_accuracy = 0x7f0d02e3;

        public static int loc_requested_body = 0x7f0d02e4;

        public static int loc_requested_find = 0x7f0d02e5;

        public static int loc_requested_share = 0x7f0d02e6;

        public static int loc_ring = 0x7f0d02e7;

        public static int loc_ring_allow_body = 0x7f0d02e8;

        public static int loc_ring_allow_title = 0x7f0d02e9;

        public static int loc_ring_body = 0x7f0d02ea;

        public static int loc_ring_title = 0x7f0d02eb;

        public static int loc_send_body = 0x7f0d02ec;

        public static int loc_send_every_hour = 0x7f0d02ed;

        public static int loc_send_every_minute = 0x7f0d02ee;

        public static int loc_send_every_n_min = 0x7f0d02ef;

        public static int loc_send_title = 0x7f0d02f0;

        public static int loc_set_up = 0x7f0d02f1;

        public static int loc_settings_icon = 0x7f0d02f2;

        public static int loc_settings_title = 0x7f0d02f3;

        public static int loc_share = 0x7f0d0423;

        public static int loc_share_body = 0x7f0d02f4;

        public static int loc_share_title = 0x7f0d02f5;

        public static int loc_share_with_body = 0x7f0d02f6;

        public static int loc_share_with_empty = 0x7f0d02f7;

        public static int loc_share_with_title = 0x7f0d02f8;

        public static int loc_show_all = 0x7f0d02f9;

        public static int loc_this_device = 0x7f0d02fa;

        public static int loc_this_device_named = 0x7f0d02fb;

        public static int loc_title = 0x7f0d02fc;

        public static int loc_update_location = 0x7f0d02fd;

        public static int loc_watch_body = 0x7f0d02fe;

        public static int loc_watch_every_minute = 0x7f0d02ff;

        public static int loc_watch_every_n_s = 0x7f0d0300;

        public static int loc_watch_title = 0x7f0d0301;

        public static int logs_action_default = 0x7f0d0302;

        public static int logs_action_failed = 0x7f0d0303;

        public static int logs_all = 0x7f0d0304;

        public static int logs_app_summary = 0x7f0d0305;

        public static int logs_applied_rules = 0x7f0d0306;

        public static int logs_apps_header = 0x7f0d0307;

        public static int logs_cancel = 0x7f0d0308;

        public static int logs_clear_app_filter = 0x7f0d0309;

        public static int logs_close = 0x7f0d030a;

        public static int logs_confirm_delete_all = 0x7f0d030b;

        public static int logs_confirm_delete_one = 0x7f0d030c;

        public static int logs_confirm_delete_same_message = 0x7f0d030d;

        public static int logs_confirm_delete_same_title = 0x7f0d030e;

        public static int logs_delete = 0x7f0d030f;

        public static int logs_delete_all_app = 0x7f0d0310;

        public static int logs_delete_same_title = 0x7f0d0311;

        public static int logs_delete_same_title_message = 0x7f0d0312;

        public static int logs_delete_title = 0x7f0d0313;

        public static int logs_device_this = 0x7f0d0314;

        public static int logs_disable_all_types = 0x7f0d0315;

        public static int logs_disable_app = 0x7f0d0316;

        public static int logs_disable_type = 0x7f0d0317;

        public static int logs_dismiss = 0x7f0d0318;

        public static int logs_dismiss_all_app = 0x7f0d0319;

        public static int logs_dismiss_same_title = 0x7f0d031a;

        public static int logs_dismissed_divider = 0x7f0d031b;

        public static int logs_filter_apps_all = 0x7f0d031c;

        public static int logs_filter_apps_selected = 0x7f0d031d;

        public static int logs_filter_devices = 0x7f0d031e;

        public static int logs_filter_header_all = 0x7f0d031f;

        public static int logs_filter_header_selected = 0x7f0d0320;

        public static int logs_filter_types = 0x7f0d0321;

        public static int logs_jump_to_dismissed = 0x7f0d0322;

        public static int logs_mode_exclude = 0x7f0d0323;

        public static int logs_mode_include = 0x7f0d0324;

        public static int logs_no_app_rules = 0x7f0d0325;

        public static int logs_none = 0x7f0d0326;

        public static int logs_none_logged = 0x7f0d0327;

        public static int logs_none_match = 0x7f0d0328;

        public static int logs_notifications_title = 0x7f0d0329;

        public static int logs_open = 0x7f0d032a;

        public static int logs_open_app = 0x7f0d032b;

        public static int logs_open_app_failed = 0x7f0d032c;

        public static int logs_open_failed = 0x7f0d032d;

        public static int logs_reply = 0x7f0d032e;

        public static int logs_reply_delivered_note = 0x7f0d032f;

        public static int logs_reply_failed = 0x7f0d0330;

        public static int logs_reply_on = 0x7f0d0331;

        public static int logs_reset_default = 0x7f0d0332;

        public static int logs_rule_off = 0x7f0d0333;

        public static int logs_search_apps = 0x7f0d0334;

        public static int logs_selected_items_are = 0x7f0d0335;

        public static int logs_send = 0x7f0d0336;

        public static int logs_sent_to_body = 0x7f0d0337;

        public static int logs_sent_to_title = 0x7f0d0338;

        public static int logs_settings_cd = 0x7f0d0339;

        public static int logs_settings_title = 0x7f0d033a;

        public static int logs_switch = 0x7f0d033b;

        public static int logs_types_default_header = 0x7f0d033c;

        public static int logs_types_logged = 0x7f0d033d;

        public static int restore_added = 0x7f0d0384;

        public static int restore_button = 0x7f0d0385;

        public static int restore_cancel = 0x7f0d0386;

        public static int restore_check_calls = 0x7f0d0387;

        public static int restore_check_notifications = 0x7f0d0388;

        public static int restore_check_pairing = 0x7f0d0389;

        public static int restore_check_sms = 0x7f0d038a;

        public static int restore_explain = 0x7f0d038b;

        public static int restore_finished_title = 0x7f0d038c;

        public static int restore_no_storage_body = 0x7f0d038d;

        public static int restore_no_storage_title = 0x7f0d038e;

        public static int restore_ok = 0x7f0d038f;

        public static int restore_pairing_not_found = 0x7f0d0390;

        public static int restore_pairing_restored = 0x7f0d0391;

        public static int restore_running_body = 0x7f0d0392;

        public static int restore_running_title = 0x7f0d0393;

        public static int restore_title = 0x7f0d0394;

        public static int settings_diag_logging_text = 0x7f0d039d;

        public static int settings_diag_logging_title = 0x7f0d039e;

        public static int settings_diag_share = 0x7f0d039f;

        public static int settings_diag_share_text = 0x7f0d03a0;

        public static int settings_diag_subject = 0x7f0d03a1;

        public static int settings_group_general = 0x7f0d03a2;

        public static int settings_group_updates = 0x7f0d03a3;

        public static int sync_add = 0x7f0d03a8;

        public static int sync_add_address_hint = 0x7f0d03a9;

        public static int sync_add_by_ip = 0x7f0d03aa;

        public static int sync_added_by_address = 0x7f0d03ab;

        public static int sync_auto_dismiss = 0x7f0d03ac;

        public static int sync_auto_dismiss_hint = 0x7f0d03ad;

        public static int sync_bridge_not_syncing = 0x7f0d03ae;

        public static int sync_cancel = 0x7f0d03af;

        public static int sync_collect = 0x7f0d03b0;

        public static int sync_device_name = 0x7f0d03b1;

        public static int sync_device_name_hint = 0x7f0d03b2;

        public static int sync_dismissing = 0x7f0d03b3;

        public static int sync_done = 0x7f0d03b4;

        public static int sync_generate_password = 0x7f0d03b5;

        public static int sync_link_another = 0x7f0d03b6;

        public static int sync_link_hint = 0x7f0d03b7;

        public static int sync_linked_devices = 0x7f0d03b8;

        public static int sync_no_devices = 0x7f0d03b9;

        public static int sync_notifications = 0x7f0d03ba;

        public static int sync_notifications_hint = 0x7f0d03bb;

        public static int sync_notifier_channel = 0x7f0d03bc;

        public static int sync_notifier_from = 0x7f0d03bd;

        public static int sync_open_settings = 0x7f0d03be;

        public static int sync_password = 0x7f0d03bf;

        public static int sync_password_hint = 0x7f0d03c0;

        public static int sync_peer_address_bridge = 0x7f0d03c1;

        public static int sync_peer_offline = 0x7f0d03c2;

        public static int sync_peer_via_bridge = 0x7f0d03c3;

        public static int sync_qr_description = 0x7f0d03c4;

        public static int sync_qr_no_wifi = 0x7f0d03c5;

        public static int sync_qr_title = 0x7f0d03c6;

        public static int sync_qr_warning = 0x7f0d03c7;

        public static int sync_remove = 0x7f0d03c8;

        public static int sync_scan_qr = 0x7f0d03c9;

        public static int sync_settings = 0x7f0d03ca;

        public static int sync_settings_title = 0x7f0d03cb;

        public static int sync_shade_dismiss = 0x7f0d03cc;

        public static int sync_shade_dismiss_hint = 0x7f0d03cd;

        public static int sync_show_qr = 0x7f0d03ce;

        public static int sync_status_off = 0x7f0d03cf;

        public static int sync_status_on = 0x7f0d03d0;

        public static int sync_status_on_text = 0x7f0d03d1;

        public static int sync_status_setup = 0x7f0d03d2;

        public static int sync_status_setup_text = 0x7f0d03d3;

        public static int sync_summary = 0x7f0d03d4;

        public static int sync_summary_hint = 0x7f0d03d5;

        public static int sync_title = 0x7f0d03d6;

        public static int toast_service_description = 0x7f0d03d9;

        public static int toolbar_could_not_reach = 0x7f0d03da;

        public static int toolbar_hold_button = 0x7f0d03db;

        public static int toolbar_intercom_bridge_off = 0x7f0d03dc;

        public static int toolbar_intercom_bridge_on = 0x7f0d03dd;

        public static int toolbar_intercom_off = 0x7f0d03de;

        public static int toolbar_intercom_on = 0x7f0d03df;

        public static int toolbar_mic_allowed = 0x7f0d03e0;

        public static int toolbar_mic_failed = 0x7f0d03e1;

        public static int toolbar_mic_needed = 0x7f0d03e2;

        public static int toolbar_nobody = 0x7f0d03e3;

        public static int toolbar_push_to_talk = 0x7f0d03e4;

        public static int toolbar_sent_to = 0x7f0d03e5;

        public static int toolbar_sync_bridge_off = 0x7f0d03e6;

        public static int toolbar_sync_bridge_on = 0x7f0d03e7;

        public static int toolbar_sync_off = 0x7f0d03e8;

        public static int toolbar_sync_on = 0x7f0d03e9;

        public static int toolbar_tick_device = 0x7f0d03ea;

        public static int type_alarm = 0x7f0d03ee;

        public static int type_call = 0x7f0d03ef;

        public static int type_email = 0x7f0d03f0;

        public static int type_error = 0x7f0d03f1;

        public static int type_event = 0x7f0d03f2;

        public static int type_location_sharing = 0x7f0d03f3;

        public static int type_message = 0x7f0d03f4;

        public static int type_missed_call = 0x7f0d03f5;

        public static int type_navigation = 0x7f0d03f6;

        public static int type_notification = 0x7f0d03f7;

        public static int type_ongoing = 0x7f0d03f8;

        public static int type_progress = 0x7f0d03f9;

        public static int type_promo = 0x7f0d03fa;

        public static int type_recommendation = 0x7f0d03fb;

        public static int type_reminder = 0x7f0d03fc;

        public static int type_service = 0x7f0d03fd;

        public static int type_social = 0x7f0d03fe;

        public static int type_status = 0x7f0d03ff;

        public static int type_stopwatch = 0x7f0d0400;

        public static int type_system = 0x7f0d0401;

        public static int type_toast = 0x7f0d0402;

        public static int type_transport = 0x7f0d0403;

        public static int type_voicemail = 0x7f0d0404;

        public static int type_workout = 0x7f0d0405;

        public static int update_auto_text = 0x7f0d0407;

        public static int update_auto_title = 0x7f0d0408;

        public static int update_available = 0x7f0d0409;

        public static int update_card_title = 0x7f0d040a;

        public static int update_channel = 0x7f0d040b;

        public static int update_check = 0x7f0d040c;

        public static int update_check_again = 0x7f0d040d;

        public static int update_check_failed = 0x7f0d040e;

        public static int update_checking = 0x7f0d040f;

        public static int update_dialog_text = 0x7f0d0410;

        public static int update_dialog_title = 0x7f0d0411;

        public static int update_download_failed = 0x7f0d0412;

        public static int update_download_install = 0x7f0d0413;

        public static int update_downloading = 0x7f0d0414;

        public static int update_err_checksum = 0x7f0d0415;

        public static int update_err_server = 0x7f0d0416;

        public static int update_err_size = 0x7f0d0417;

        public static int update_idle = 0x7f0d0418;

        public static int update_install = 0x7f0d0419;

        public static int update_later = 0x7f0d041a;

        public static int update_notif_text = 0x7f0d041b;

        public static int update_notif_title = 0x7f0d041c;

        public static int update_ready = 0x7f0d041d;

        public static int update_size_mb = 0x7f0d041e;

        public static int update_try_again = 0x7f0d041f;

        public static int update_up_to_date = 0x7f0d0420;

        private string() {}
    }

    public static final class style {

        public static int Theme_MyTools = 0x7f0e010c;

        private style() {}
    }

    public static final class xml {

        public static int locales_config = 0x7f100000;

        public static int network_security_config = 0x7f100001;

        public static int toast_service = 0x7f100002;

        public static int update_paths = 0x7f100003;

        private xml() {}
    }
}
