/*
 * Defines the guide's content as fixed data and draws it as a scrolling list of cards. Each
 * section pairs an emoji with a title and an ordered list of blocks made by the one-letter builder
 * functions. Blocks hold only string resource ids, plus a raw address for links, so the text is
 * looked up while drawing and follows the current locale. HelpScreen joins the main list with the
 * update and licence sections and gives each one to SectionCard. SectionCard draws the blocks in
 * order and passes any link taps back up to the screen, which opens the address through the
 * platform's URI handler.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R

// The in-app guide: sections made of paragraphs, headings, bullets and links.

/** ---- Content model ---- */

private val sections = listOf(

    /** ---- Where to start ---- */
    Section(
        emoji = "🚀", title = R.string.help_start_title, blocks = listOf(
        p(R.string.help_start_p_mytools_logs_notifications_toast),
        p(R.string.help_start_p_mytools_asks_for_nothing_until),
        b(R.string.help_start_notifications_lead, R.string.help_start_notifications),
        b(R.string.help_start_sms_messages_lead, R.string.help_start_sms_messages),
        b(R.string.help_start_calls_lead, R.string.help_start_calls),
        b(R.string.help_start_intercom_sync_and_locations_lead, R.string.help_start_intercom_sync_and_locations),
        p(R.string.help_start_p_if_an_option_is_greyed),
    )
    ),

    /** ---- The top bar ---- */
    Section(
        emoji = "🎛️", title = R.string.help_toolbar_title, blocks = listOf(
        p(R.string.help_toolbar_p_a_strip_above_every_screen),
        b(R.string.help_toolbar_notifications_lead, R.string.help_toolbar_notifications),
        b(R.string.help_toolbar_push_to_talk_lead, R.string.help_toolbar_push_to_talk),
        b(R.string.help_toolbar_intercom_lead, R.string.help_toolbar_intercom),
        b(R.string.help_toolbar_sync_lead, R.string.help_toolbar_sync),
        b(R.string.help_toolbar_bridge_lead, R.string.help_toolbar_bridge),
        b(R.string.help_toolbar_colors_lead, R.string.help_toolbar_colors),
    )
    ),

    /** ---- Notifications ---- */
    Section(
        emoji = "🔔", title = R.string.help_notif_title, blocks = listOf(
        p(R.string.help_notif_p_everything_shown_by_other_apps),
        h(R.string.help_notif_h_types),
        b(R.string.help_notif_notification_lead, R.string.help_notif_notification),
        b(R.string.help_notif_categories_lead, R.string.help_notif_categories),
        b(R.string.help_notif_toast_lead, R.string.help_notif_toast),
        b(R.string.help_notif_ongoing_lead, R.string.help_notif_ongoing),
        p(R.string.help_notif_p_a_notification_that_is_only),
        h(R.string.help_notif_h_dismissing),
        b(R.string.help_notif_b_notifications_that_are_still_wai),
        b(R.string.help_notif_b_below_the_dismissed_line_is),
        b(R.string.help_notif_jump_to_dismissed_lead, R.string.help_notif_jump_to_dismissed),
        b(R.string.help_notif_b_the_same_notification_on_several),
        b(R.string.help_notif_scrollbar_lead, R.string.help_notif_scrollbar),
        h(R.string.help_notif_h_filtering_the_list),
        b(R.string.help_notif_b_above_the_list_there_is),
        b(R.string.help_notif_b_below_it_tick_types_to),
        h(R.string.help_notif_h_tapping_an_entry),
        p(R.string.help_notif_p_a_menu_offers),
        b(R.string.help_notif_open_lead, R.string.help_notif_open),
        b(R.string.help_notif_the_notification_s_own_lead, R.string.help_notif_the_notification_s_own),
        b(R.string.help_notif_reply_or_another_button_lead, R.string.help_notif_reply_or_another_button),
        b(R.string.help_notif_reply_on_device_lead, R.string.help_notif_reply_on_device),
        b(R.string.help_notif_dismiss_lead, R.string.help_notif_dismiss),
        b(R.string.help_notif_dismiss_all_from_this_lead, R.string.help_notif_dismiss_all_from_this),
        b(R.string.help_notif_dismiss_all_from_this_2_lead, R.string.help_notif_dismiss_all_from_this_2),
        b(R.string.help_notif_delete_lead, R.string.help_notif_delete),
        b(R.string.help_notif_delete_all_from_this_lead, R.string.help_notif_delete_all_from_this),
        b(R.string.help_notif_delete_all_from_this_2_lead, R.string.help_notif_delete_all_from_this_2),
        b(R.string.help_notif_delete_all_from_this_3_lead, R.string.help_notif_delete_all_from_this_3),
        b(R.string.help_notif_disable_for_this_app_lead, R.string.help_notif_disable_for_this_app),
        b(R.string.help_notif_disable_this_notification_type_lead, R.string.help_notif_disable_this_notification_type),
        b(R.string.help_notif_disable_all_notification_types_lead, R.string.help_notif_disable_all_notification_types),
        p(R.string.help_notif_p_every_delete_option_asks_for),
    )
    ),

    /** ---- Notification settings ---- */
    Section(
        emoji = "⚙️", title = R.string.help_notifset_title, blocks = listOf(
        p(R.string.help_notifset_p_open_them_with_the_gear),
        b(R.string.help_notifset_included_excluded_lead, R.string.help_notifset_included_excluded),
        b(R.string.help_notifset_quick_buttons_lead, R.string.help_notifset_quick_buttons),
        b(R.string.help_notifset_default_for_all_apps_lead, R.string.help_notifset_default_for_all_apps),
        b(R.string.help_notifset_applied_rules_lead, R.string.help_notifset_applied_rules),
        b(R.string.help_notifset_applications_lead, R.string.help_notifset_applications),
        p(R.string.help_notifset_p_example_to_stop_logging_ongoing),
    )
    ),

    /** ---- SMS ---- */
    Section(
        emoji = "💬", title = R.string.help_sms_title, blocks = listOf(
        b(R.string.help_sms_b_new_messages_are_logged_as),
        b(R.string.help_sms_b_the_first_time_sms_access),
        b(R.string.help_sms_b_the_sender_is_shown_by),
        b(R.string.help_sms_b_long_messages_that_arrive_in),
    )
    ),

    /** ---- Phone calls ---- */
    Section(
        emoji = "📞", title = R.string.help_calls_title, blocks = listOf(
        p(R.string.help_calls_p_every_call_is_added_to),
        b(R.string.help_calls_recording_lead, R.string.help_calls_recording),
        b(R.string.help_calls_needed_lead, R.string.help_calls_needed),
        b(R.string.help_calls_playing_lead, R.string.help_calls_playing),
        b(R.string.help_calls_call_settings_lead, R.string.help_calls_call_settings),
        b(R.string.help_calls_headphones_lead, R.string.help_calls_headphones),
        b(R.string.help_calls_silent_recordings_lead, R.string.help_calls_silent_recordings),
        b(R.string.help_calls_deleting_lead, R.string.help_calls_deleting),
        p(R.string.help_calls_p_laws_about_recording_calls_diffe),
    )
    ),

    /** ---- Sync ---- */
    Section(
        emoji = "🔄", title = R.string.help_sync_title, blocks = listOf(
        p(R.string.help_sync_p_link_your_devices_so_that),
        h(R.string.help_sync_h_setting_up),
        b(R.string.help_sync_sync_password_lead, R.string.help_sync_sync_password),
        b(R.string.help_sync_link_with_a_qr_lead, R.string.help_sync_link_with_a_qr),
        b(R.string.help_sync_sync_notifications_lead, R.string.help_sync_sync_notifications),
        h(R.string.help_sync_h_how_it_works),
        b(R.string.help_sync_b_the_notifications_list_shows_the),
        b(R.string.help_sync_b_dismissing_in_the_app_swipe),
        b(R.string.help_sync_auto_dismiss_notifications_alrea_lead, R.string.help_sync_auto_dismiss_notifications_alrea),
        b(R.string.help_sync_notify_about_notifications_on_lead, R.string.help_sync_notify_about_notifications_on),
        b(R.string.help_sync_b_toasts_and_this_app_s),
        b(R.string.help_sync_b_a_device_that_was_switched),
        b(R.string.help_sync_collect_lead, R.string.help_sync_collect),
        p(R.string.help_sync_p_bridge),
    )
    ),

    /** ---- Intercom ---- */
    Section(
        emoji = "📡", title = R.string.help_intercom_title, blocks = listOf(
        p(R.string.help_intercom_p_send_a_short_voice_message),
        h(R.string.help_intercom_h_setting_up),
        b(R.string.help_intercom_group_password_lead, R.string.help_intercom_group_password),
        b(R.string.help_intercom_pair_with_a_qr_lead, R.string.help_intercom_pair_with_a_qr),
        b(R.string.help_intercom_add_by_ip_address_lead, R.string.help_intercom_add_by_ip_address),
        b(R.string.help_intercom_device_name_lead, R.string.help_intercom_device_name),
        h(R.string.help_intercom_h_sending),
        b(R.string.help_intercom_b_tick_one_or_more_devices),
        b(R.string.help_intercom_b_listen_to_the_message_the),
        b(R.string.help_intercom_push_to_talk_lead, R.string.help_intercom_push_to_talk),
        b(R.string.help_intercom_b_sent_and_received_messages_are),
        b(R.string.help_intercom_auto_delete_sent_lead, R.string.help_intercom_auto_delete_sent),
        b(R.string.help_intercom_auto_delete_received_lead, R.string.help_intercom_auto_delete_received),
        h(R.string.help_intercom_h_receiving),
        b(R.string.help_intercom_receive_messages_lead, R.string.help_intercom_receive_messages),
        b(R.string.help_intercom_beep_before_a_message_lead, R.string.help_intercom_beep_before_a_message),
        b(R.string.help_intercom_minimum_volume_lead, R.string.help_intercom_minimum_volume),
        h(R.string.help_intercom_h_good_to_know),
        b(R.string.help_intercom_b_messages_are_encrypted_with_a),
        b(R.string.help_intercom_b_it_only_works_inside_one),
        b(R.string.help_intercom_b_intercom_messages_are_stored_ins),
        p(R.string.help_sync_p_bridge),
    )
    ),

    /** ---- Bridge ---- */
    Section(
        emoji = "🌐", title = R.string.help_bridge_title, blocks = listOf(
        p(R.string.help_bridge_p_without_a_bridge_devices),
        b(R.string.help_bridge_address_lead, R.string.help_bridge_address),
        b(R.string.help_bridge_token_lead, R.string.help_bridge_token),
        b(R.string.help_bridge_scan_lead, R.string.help_bridge_scan),
        b(R.string.help_bridge_test_lead, R.string.help_bridge_test),
        b(R.string.help_bridge_use_lead, R.string.help_bridge_use),
        b(R.string.help_bridge_status_lead, R.string.help_bridge_status),
        b(R.string.help_bridge_trust_lead, R.string.help_bridge_trust),
        b(R.string.help_bridge_forget_lead, R.string.help_bridge_forget),
    )
    ),

    /** ---- Location sharing ---- */
    Section(
        emoji = "📍", title = R.string.help_loc_title, blocks = listOf(
        p(R.string.help_loc_p_see_your_own_devices_and),
        h(R.string.help_loc_h_setting_up),
        b(R.string.help_loc_let_me_find_this_lead, R.string.help_loc_let_me_find_this),
        b(R.string.help_loc_let_others_find_me_lead, R.string.help_loc_let_others_find_me),
        b(R.string.help_loc_share_with_lead, R.string.help_loc_share_with),
        b(R.string.help_loc_needs_a_group_lead, R.string.help_loc_needs_a_group),
        h(R.string.help_loc_h_sharing),
        b(R.string.help_loc_send_my_location_lead, R.string.help_loc_send_my_location),
        b(R.string.help_loc_the_notification_lead, R.string.help_loc_the_notification),
        b(R.string.help_loc_bridge_lead, R.string.help_loc_bridge),
        h(R.string.help_loc_h_the_map),
        b(R.string.help_loc_openstreetmap_lead, R.string.help_loc_openstreetmap),
        b(R.string.help_loc_devices_and_people_lead, R.string.help_loc_devices_and_people),
        b(R.string.help_loc_update_location_lead, R.string.help_loc_update_location),
        b(R.string.help_loc_ring_lead, R.string.help_loc_ring),
        b(R.string.help_loc_while_the_map_is_lead, R.string.help_loc_while_the_map_is),
        b(R.string.help_loc_safety_lead, R.string.help_loc_safety),
    )
    ),

    /** ---- Wireless display ---- */
    Section(
        emoji = "🖥️", title = R.string.help_wd_title, blocks = listOf(
        p(R.string.help_wd_p_lets_a_windows_pc_or),
        h(R.string.help_wd_h_why_shizuku_is_needed),
        b(R.string.help_wd_b_telling_android_to_offer_this),
        b(R.string.help_wd_b_shizuku_has_to_be_started),
        h(R.string.help_wd_h_setting_it_up),
        b(R.string.help_wd_b_install_shizuku_then_turn_on),
        b(R.string.help_wd_b_in_shizuku_pair_using_the),
        b(R.string.help_wd_b_open_wireless_display_here_turn),
        h(R.string.help_wd_h_casting_to_this_device),
        b(R.string.help_wd_b_on_windows_press_windows_k),
        b(R.string.help_wd_b_keep_the_wireless_display_screen),
        b(R.string.help_wd_resolution_lead, R.string.help_wd_resolution),
        b(R.string.help_wd_full_screen_lead, R.string.help_wd_full_screen),
        h(R.string.help_wd_h_good_to_know),
        b(R.string.help_wd_b_copy_protected_video_does_not),
        b(R.string.help_wd_b_expect_a_fraction_of_a),
        b(R.string.help_wd_b_it_switches_itself_off_if),
        b(R.string.help_wd_b_this_device_and_the_pc),
    )
    ),

    /** ---- File paths ---- */
    Section(
        emoji = "📁", title = R.string.help_files_title, blocks = listOf(
        p(R.string.help_files_p_files_are_saved_under_sdcard),
        b(R.string.help_files_notifications_appname_txt_lead, R.string.help_files_notifications_appname_txt),
        b(R.string.help_files_notifications_allnotifications_t_lead, R.string.help_files_notifications_allnotifications_t),
        b(R.string.help_files_sms_messages_sendername_txt_lead, R.string.help_files_sms_messages_sendername_txt),
        b(R.string.help_files_calls_name_txt_lead, R.string.help_files_calls_name_txt),
        p(R.string.help_files_p_without_storage_access_the_entri),
    )
    ),

    /** ---- The application list ---- */
    Section(
        emoji = "🗄️", title = R.string.help_applist_title, blocks = listOf(
        b(R.string.help_applist_b_the_app_s_list_comes),
        b(R.string.help_applist_b_the_text_files_only_receive),
        p(R.string.help_applist_p_that_means),
        b(R.string.help_applist_deleting_in_the_app_lead, R.string.help_applist_deleting_in_the_app),
        b(R.string.help_applist_deleting_in_a_text_lead, R.string.help_applist_deleting_in_a_text),
        b(R.string.help_applist_restore_lead, R.string.help_applist_restore),
        b(R.string.help_applist_restore_pairing_lead, R.string.help_applist_restore_pairing),
        b(R.string.help_applist_restore_details_lead, R.string.help_applist_restore_details),
    )
    ),

    /** ---- Settings ---- */
    Section(
        emoji = "⚙️", title = R.string.help_settings_title, blocks = listOf(
        p(R.string.help_settings_p_the_settings_card_on_the),
        b(R.string.help_settings_the_same_settings_as_lead, R.string.help_settings_the_same_settings_as),
        b(R.string.help_settings_general_lead, R.string.help_settings_general),
        b(R.string.help_settings_updates_lead, R.string.help_settings_updates),
        p(R.string.help_settings_p_in_notification_settings_the_not),
    )
    ),

    /** ---- Keeping it alive ---- */
    Section(
        emoji = "🔋", title = R.string.help_keep_title, blocks = listOf(
        p(R.string.help_keep_p_once_the_permissions_above_are),
        b(R.string.help_keep_battery_optimization_lead, R.string.help_keep_battery_optimization),
        b(R.string.help_keep_pause_app_activity_lead, R.string.help_keep_pause_app_activity),
        b(R.string.help_keep_your_device_maker_s_lead, R.string.help_keep_your_device_maker_s),
    )
    ),

    /** ---- Appearance ---- */
    Section(
        emoji = "🎨", title = R.string.help_appearance_title, blocks = listOf(
        p(R.string.help_appearance_p_the_app_follows_your_device),
    )
    ),
)

/** ---- Updates ---- */

private val updateSection = Section(
    emoji = "⬆️", title = R.string.help_updates_title, blocks = listOf(
    p(R.string.help_updates_p_the_home_screen_has_an),
    b(R.string.help_updates_install_updates_automatically_lead, R.string.help_updates_install_updates_automatically),
    p(R.string.help_updates_p_switch_it_off_on_the),
)
)

/** ---- The lite edition ---- */

private val playSection = Section(
    emoji = "🛍️", title = R.string.help_lite_title, blocks = listOf(
    p(R.string.help_lite_p_mytools_lite_is_the_version),
    b(R.string.help_lite_sms_messages_and_calls_lead, R.string.help_lite_sms_messages_and_calls),
    b(R.string.help_lite_log_folder_lead, R.string.help_lite_log_folder),
    b(R.string.help_lite_battery_lead, R.string.help_lite_battery),
    b(R.string.help_lite_application_list_lead, R.string.help_lite_application_list),
    p(R.string.help_lite_p_the_complete_version_can_be),
    l(R.string.help_lite_url_label, "https://apps.example/app/mat/"),
)
)

/** ---- Block builders ---- */

private fun p(text: Int) = Block.Para(text)
/**
 * Headings are drawn in the labelLarge style in the primary colour, with 14dp of space above them.
 * That is the widest gap of any block kind, so each heading sets apart the group of bullets that
 * follows it.
 */
private fun h(text: Int) = Block.Heading(text)
/**
 * The one-argument form stores a null lead. SectionCard then writes neither the bold lead nor the
 * space after it, so the bullet shows only its body text.
 */
private fun b(text: Int) = Block.Bullet(null, text)
/**
 * Both parameters are resource ids of type Int, so Kotlin picks this overload over the
 * one-argument form by the number of arguments. The result is drawn as the lead in semi-bold, then
 * a space, then the body: a lead L and body B read "L B".
 */
private fun b(lead: Int, text: Int) = Block.Bullet(lead, text)
/**
 * Only the label is a string resource and is translated. The address is kept as a plain string and
 * is passed unchanged to onLink when the label is tapped.
 */
private fun l(label: Int, url: String) = Block.Link(label, url)

/** ---- Licences ---- */

private fun licenseSection() = Section(
    emoji = "📜", title = R.string.help_lic_title, blocks = buildList {
    // Unlike the other sections, which are top-level values built once, this one is put together
    // with buildList on each call of licenseSection. The order of the add calls is the order the
    // blocks appear on the card.
    add(p(R.string.help_lic_p_mytools_is_built_with_open))
    // Bullets with a lead show the component's name in semi-bold, followed by its description on
    // the same wrapped line.
    add(b(R.string.help_lic_lame_lead, R.string.help_lic_lame_desc_full))
    add(b(R.string.help_lic_android_lame_by_alexey_lead, R.string.help_lic_android_lame_by_alexey))
    // This paragraph introduces the links that follow it. Each link is drawn as underlined
    // primary-coloured text 8dp below the previous block.
    add(p(R.string.help_lic_p_the_encoder_is_a_separate))
    // The four link blocks in a row hold only a label id and an address. A tap on any of them
    // reaches uriHandler.openUri in HelpScreen through the onLink parameter of SectionCard.
    add(l(R.string.help_lic_link_lame_for_android_source, "https://gitlab.com/axet/android-lame"))
    add(l(R.string.help_lic_link_lame_project, "https://lame.sourceforge.io/"))
    add(l(R.string.help_lic_link_lgpl_2_1_license, "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"))
    add(l(R.string.help_lic_link_lgpl_3_0_license, "https://www.gnu.org/licenses/lgpl-3.0.html"))
    // A bullet that has a lead but no link after it; its description is the only text under that
    // name.
    add(b(R.string.help_lic_androidx_including_camerax_jetpa_lead, R.string.help_lic_androidx_including_camerax_jetpa))
    // Bullet followed directly by the link that belongs to it, so the address appears just under
    // the text that mentions it.
    add(b(R.string.help_lic_map_data_openstreetmap_contribut_lead, R.string.help_lic_map_data_openstreetmap_contribut))
    add(l(R.string.help_lic_link_openstreetmap_copyright, "https://www.openstreetmap.org/copyright"))
    // The last block of the card and of the licence section.
    add(l(R.string.help_lic_link_apache_license_2_0, "https://www.apache.org/licenses/LICENSE-2.0"))
}
)

/** ---- The screen ---- */

@Composable fun HelpScreen(onBack: () -> Unit) {
    // Lists the cards in their on-screen order: all entries of sections, then updateSection, then
    // the licence section. Adding a single Section to a List with + appends it as one element.
    // licenseSection() runs again each time HelpScreen recomposes, so its block list is rebuilt
    // then.
    val all = sections + updateSection + licenseSection()
    // A CompositionLocal can only be read during composition. The handler is read here and
    // captured by the lambda below, because the click callback runs outside composition and could
    // not read it itself.
    val uriHandler = LocalUriHandler.current

    // GradientTopBar gets the resolved screen title and the back callback. The pad values from
    // Scaffold are applied to the list so its first card starts below the top bar instead of under
    // it.
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.help_title), onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // items emits one lazy entry per section. No key is given, so entries are told apart
            // by their position in all. Each card gets a lambda that turns a tapped link's address
            // into an openUri call.
            items(all) { section -> SectionCard(section) { url -> uriHandler.openUri(url) } }
            // The footer, once, at the very end of the guide.
            item { SiteFooter() }
        }
    }
}

/**
 * Draws one section as a header row followed by every block in list order. The blocks are laid out
 * inside a plain Column, so the whole section is composed at once even though the cards themselves
 * are lazy.
 */
@Composable private fun SectionCard(section: Section, onLink: (String) -> Unit) {
    // Rounded 20dp card in the theme's surfaceVariant colour, stretched to the full width of the
    // list.
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The 16dp inner padding frames the whole card. Each block then adds its own top padding,
        // so the gap above a block depends on its kind: 10dp for a paragraph, 14dp for a heading,
        // 8dp for a link and 6dp for a bullet.
        Column(Modifier.padding(16.dp)) {
            // Centring vertically keeps the title level with the middle of the 40dp badge, even
            // though the title text is shorter than the badge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clip comes before background in the modifier chain. Because of that order, the
                // fill from Gradients.header() is painted only inside the circle, not over the
                // square 40dp box.
                Box(
                    Modifier.size(40.dp).clip(CircleShape)
                        .background(Gradients.header()),
                    contentAlignment = Alignment.Center,
                ) {
                    // The emoji is drawn as ordinary text in the titleMedium style, centred in the
                    // circle by the Box's contentAlignment.
                    Text(section.emoji, style = MaterialTheme.typography.titleMedium)
                }
                // The title id is resolved here at draw time. The 12dp start padding keeps the
                // bold title clear of the badge.
                Text(
                    stringResource(section.title),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // Each block kind gets its own style and top spacing. For example, a heading followed
            // by two bullets stacks gaps of 14dp, 6dp and 6dp.
            section.blocks.forEach { block ->
                when (block) {
                    is Block.Para -> Text(
                        stringResource(block.text),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    is Block.Heading -> Text(
                        stringResource(block.text),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                    is Block.Link -> Text(
                        stringResource(block.label),
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .clickable { onLink(block.url) },
                    )
                    is Block.Bullet -> Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = 6.dp),
                    ) {
                        // stringResource is a composable call, so both strings are resolved here
                        // in the Row's content. The buildAnnotatedString builder below is a plain
                        // lambda and cannot make that call. A null lead stays null and skips the
                        // lookup.
                        val lead = block.lead?.let { stringResource(it) }
                        // The body text is always present for every bullet, with or without a
                        // lead.
                        val body = stringResource(block.text)
                        // The dot is a separate Text with 8dp of end padding. With top alignment
                        // in the Row, wrapped lines of the body line up under the first word of
                        // the text rather than under the dot.
                        Text("•", modifier = Modifier.padding(end = 8.dp))
                        // The lead and body go into one annotated string so they wrap together as
                        // a single paragraph, not as two side-by-side Texts.
                        Text(
                            buildAnnotatedString {
                                // The lead, when present, is set in semi-bold before the body text.
                                if (lead != null) {
                                    // withStyle limits the SemiBold span to the lead. Text
                                    // appended after this block falls back to the bodyMedium
                                    // style.
                                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(lead) }
                                    // The space is added only together with a lead, so a bullet
                                    // without a lead starts directly with its body and has no
                                    // leading blank.
                                    append(" ")
                                }
                                // The body is appended last and without a span, so it takes the
                                // plain bodyMedium weight.
                                append(body)
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
