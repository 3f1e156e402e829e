package net.ixlavex.mytools

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.ui.CallSettingsScreen
import net.ixlavex.mytools.ui.CallsScreen
import net.ixlavex.mytools.ui.CastFullscreen
import net.ixlavex.mytools.ui.CastScreen
import net.ixlavex.mytools.ui.HelpScreen
import net.ixlavex.mytools.ui.HomeScreen
import net.ixlavex.mytools.ui.IntercomScreen
import net.ixlavex.mytools.ui.IntercomSettingsScreen
import net.ixlavex.mytools.ui.LocationsScreen
import net.ixlavex.mytools.ui.LocationsSettingsScreen
import net.ixlavex.mytools.ui.MainToolbar
import net.ixlavex.mytools.ui.MyToolsTheme
import net.ixlavex.mytools.ui.NotificationSettingsScreen
import net.ixlavex.mytools.ui.NotificationsScreen
import net.ixlavex.mytools.ui.PairScanScreen
import net.ixlavex.mytools.ui.SettingsScreen
import net.ixlavex.mytools.ui.SmsScreen
import net.ixlavex.mytools.ui.SyncScreen
import net.ixlavex.mytools.ui.SyncSettingsScreen

/**
 * Senders request navigation by incrementing a counter. The value 0 means nothing has been
 * requested yet, matching the handled counts' initial 0.
 */
val openNotifications = MutableStateFlow(0)
val openCast = MutableStateFlow(0)

@Composable
fun Root() {
    var screen by rememberSaveable { mutableStateOf(Screen.Home) }
    // SnapshotStateList cannot be saved directly, so the saver stores a plain List and rebuilds
    // it. The list lives here rather than in SettingsScreen so the open groups survive leaving
    // Settings and coming back. It starts with the single entry 0.
    val settingsOpen = rememberSaveable(
        saver = listSaver<SnapshotStateList<Int>, Int>(
            save = { it.toList() },
            restore = { it.toMutableStateList() }
        )
    ) { mutableStateListOf(0) }
    // True when a pairing scan was opened from Settings;
    // its Back returns to Settings instead of the mode settings screen.
    var scanFromSettings by rememberSaveable { mutableStateOf(false) }
    fun scanBack(defaultScreen: Screen) =
        if (scanFromSettings) Screen.Settings else defaultScreen

    // Each "open Notifications" request raises a counter; comparing it with a
    // remembered handled count navigates once per request, also on a fresh
    // composition when the counter is already above the handled count.
    val openRequests by openNotifications.collectAsState()
    // Each activity starts its counters at 0 with the handled counts, so a restored activity (after a
    // configuration change or process death) replays nothing and sees every new request. On the
    // first composition a counter already at 1 still exceeds 0 and navigates once.
    var handledRequests by remember { mutableStateOf(0) }
    LaunchedEffect(openRequests) {
        if (openRequests > handledRequests) {
            handledRequests = openRequests
            screen = Screen.Notifications
        }
    }
    val castRequests by openCast.collectAsState()
    var handledCastRequests by remember { mutableStateOf(0) }
    // The cast counter has its own handled count, so a cast request and a notification request
    // never consume each other.
    LaunchedEffect(castRequests) {
        if (castRequests > handledCastRequests) {
            handledCastRequests = castRequests
            screen = Screen.Cast
        }
    }

    // Android Back steps up the hierarchy instead of exiting: a settings or
    // scan screen returns to its parent; other screens return to the menu.
    // At the menu the handler is disabled, so Back falls through to the system.
    BackHandler(enabled = screen != Screen.Home) {
        screen = when (screen) {
            Screen.NotificationSettings -> Screen.Notifications
            Screen.CallSettings -> Screen.Calls
            Screen.IntercomSettings -> Screen.Intercom
            // The scan screens are reachable from both mode settings and Settings. scanBack picks
            // the parent using the flag set by whichever screen opened the scan.
            Screen.PairScan, Screen.IntercomBridgeScan -> scanBack(Screen.IntercomSettings)
            Screen.SyncSettings -> Screen.Sync
            Screen.SyncPairScan, Screen.SyncBridgeScan -> scanBack(Screen.SyncSettings)
            Screen.LocationsSettings -> Screen.Locations
            else -> Screen.Home
        }
    }

    // Hide the top toolbar while a cast is shown fullscreen.
    val castOn by CastFullscreen.on.collectAsState()
    // The screen check keeps the toolbar visible on other screens even if CastFullscreen.on stays
    // true after leaving Cast.
    val castFullscreen = screen == Screen.Cast && castOn

    Column(Modifier.fillMaxSize()) {
        if (!castFullscreen) {
            // This shortcut sets the screen directly and leaves handledRequests unchanged, so it
            // does not interfere with the counter.
            MainToolbar(
                onNotifications = { screen = Screen.Notifications },
            )
        }
        // Content area below the toolbar; the status-bar insets are consumed here.
        Box(Modifier.weight(1f).fillMaxWidth().consumeWindowInsets(WindowInsets.statusBars)) {
        when (screen) {
            Screen.Home -> HomeScreen(
                onOpenNotifications = { screen = Screen.Notifications },
                onOpenSms = { screen = Screen.Sms },
                onOpenCalls = { screen = Screen.Calls },
                onOpenIntercom = { screen = Screen.Intercom },
                onOpenSync = { screen = Screen.Sync },
                onOpenCast = { screen = Screen.Cast },
                onOpenLocations = { screen = Screen.Locations },
                onOpenSettings = { screen = Screen.Settings },
                onOpenHelp = { screen = Screen.Help },
            )
            // Each onBack mirrors the BackHandler mapping above, and the two must be changed
            // together.
            Screen.Notifications -> NotificationsScreen(
                onBack = { screen = Screen.Home },
                onOpenSettings = { screen = Screen.NotificationSettings },
            )
            Screen.NotificationSettings -> NotificationSettingsScreen(
                onBack = { screen = Screen.Notifications },
            )
            Screen.Sms -> SmsScreen(
                onBack = { screen = Screen.Home },
            )
            Screen.Calls -> CallsScreen(
                onBack = { screen = Screen.Home },
                onSettings = { screen = Screen.CallSettings },
            )
            Screen.CallSettings -> CallSettingsScreen(
                onBack = { screen = Screen.Calls },
            )
            Screen.Intercom -> IntercomScreen(
                onBack = { screen = Screen.Home },
                onOpenSettings = { screen = Screen.IntercomSettings },
            )
            Screen.IntercomSettings -> IntercomSettingsScreen(
                onBack = { screen = Screen.Intercom },
                onOpenPairScan = { scanFromSettings = false; screen = Screen.PairScan },
                onOpenBridgeScan = { scanFromSettings = false; screen = Screen.IntercomBridgeScan },
            )
            Screen.PairScan -> PairScanScreen(
                onBack = { screen = scanBack(Screen.IntercomSettings) },
            )
            Screen.Sync -> SyncScreen(
                onBack = { screen = Screen.Home },
                onOpenSettings = { screen = Screen.SyncSettings },
            )
            Screen.SyncSettings -> SyncSettingsScreen(
                onBack = { screen = Screen.Sync },
                onOpenPairScan = { scanFromSettings = false; screen = Screen.SyncPairScan },
                onOpenBridgeScan = { scanFromSettings = false; screen = Screen.SyncBridgeScan },
            )
            // All four scan screens reuse PairScanScreen and differ only in role. PairScan passes
            // no role, so it gets the default.
            Screen.SyncPairScan -> PairScanScreen(
                onBack = { screen = scanBack(Screen.SyncSettings) },
                role = "sync",
            )
            Screen.IntercomBridgeScan -> PairScanScreen(
                onBack = { screen = scanBack(Screen.IntercomSettings) },
                role = "intercom-bridge",
            )
            Screen.SyncBridgeScan -> PairScanScreen(
                onBack = { screen = scanBack(Screen.SyncSettings) },
                role = "sync-bridge",
            )
            Screen.Locations -> LocationsScreen(
                onBack = { screen = Screen.Home },
                onOpenSettings = { screen = Screen.LocationsSettings },
            )
            Screen.LocationsSettings -> LocationsSettingsScreen(
                onBack = { screen = Screen.Locations },
            )
            Screen.Cast -> CastScreen(
                onBack = { screen = Screen.Home },
            )
            Screen.Settings -> SettingsScreen(
                onBack = { screen = Screen.Home },
                openGroups = settingsOpen,
                onOpenSyncPairScan = { scanFromSettings = true; screen = Screen.SyncPairScan },
                onOpenSyncBridgeScan = { scanFromSettings = true; screen = Screen.SyncBridgeScan },
                onOpenIntercomScan = { scanFromSettings = true; screen = Screen.PairScan },
                onOpenIntercomBridgeScan = { scanFromSettings = true; screen = Screen.IntercomBridgeScan },
            )
            Screen.Help -> HelpScreen(onBack = { screen = Screen.Home })
        }
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A new activity's Root starts its handled counts at 0, so the counters do too.
        openNotifications.value = 0; openCast.value = 0
        // Before setContent, so the first composition already sees the request. A restored
        // activity's intent was handled before.
        if (savedInstanceState == null) handleOpen(intent)
        // The background service (intercom, sync, locations) starts from the app when a group is set.
        Intercom.reconfigure(this)
        setContent {
            val mode by Prefs.theme.collectAsState()
            MyToolsTheme(dark = when (mode) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() }) { Root() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOpen(intent)
    }

    private fun handleOpen(intent: Intent?) {
        when (intent?.getStringExtra("open")) {
            "notifications" -> openNotifications.value += 1
            "cast" -> openCast.value += 1
        }
    }
}
