/*
 * Lets the user turn location sharing and findability on or off, see and request the location
 * permission, pick the people to share with, set the send and watch paces, allow ringing, and ask
 * synced devices to become findable. Turning a switch on goes through turnOn: first a consent
 * dialog if consent was never given, then LocationPermissionCheck. That check either reaches
 * switchOn or raises the foreground dialog, whose launcher callback calls switchOn for
 * pendingKind. switchOn writes Prefs, asks for notifications on API 33+, flags the background
 * dialog and restarts the service. The settings are read straight from Prefs during composition,
 * so each change bumps a version counter to force a new read.
 */
package net.ixlavex.mytools.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations

/**
 * The scroll is applied before the inner 16 dp padding, so the padding scrolls with the content.
 */
@Composable
fun LocationsSettingsScreen(onBack: () -> Unit) {
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.loc_settings_title), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            LocationsSettingsContent()
        }
    }
}

/**
 * Sharing with people, being findable by one's own devices, the paces, ringing, and the switches
 * of one's other devices. A switch turns on only after consent and the location permission.
 */
@Composable
fun LocationsSettingsContent() {
    val ctx = LocalContext.current
    // Bumped after each change so the switches read the settings again.
    var version by remember { mutableIntStateOf(0) }
    // Holds the switch ("share" or "find") that waits for a permission answer. It is empty when
    // nothing waits. It is handed to LocationPermissionCheck, and the foreground launcher's
    // callback reads it.
    val pendingKind = remember { mutableStateOf("") }
    // These two flags show the foreground and background explanation dialogs at the end.
    val askForeground = remember { mutableStateOf(false) }
    val askBackground = remember { mutableStateOf(false) }
    // Holds the kind waiting for consent. A non-null value shows the consent dialog.
    val consentFor = remember { mutableStateOf<String?>(null) }
    // These two launchers do not look at their result. They only bump version, so the permission
    // texts re-read the state through Locations.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { version++ }
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { version++ }
    // Any granted entry, fine or coarse, is enough to go on. pendingKind is read when the answer
    // arrives. If every entry is denied, the switch stays off and only version changes.
    val foregroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) switchOn(ctx, notificationPermission, askBackground, pendingKind.value)
        version++
    }
    val devices by Locations.devices.collectAsState()
    // If consent is missing, only the dialog opens. Its confirm button calls turnOn again, which
    // then passes the consent check.
    fun turnOn(kind: String) {
        if (!Prefs.locationConsented) consentFor.value = kind
        else LocationPermissionCheck(kind, ctx, pendingKind, notificationPermission, askBackground, askForeground)()
        version++
    }
    fun turnOff(kind: String) {
        // Any kind other than "share" turns findable off.
        if (kind == "share") Prefs.locationSharing = false else Prefs.locationFindable = false
        Locations.applySettings(ctx, restartService = true)
        version++
    }
    version.let { } // read, so a bump recomposes

    // An empty string means no request is waiting. "find" gets the find text, and any other value
    // gets the share text. switchOn also clears this value once the matching switch turns on.
    val requested = Prefs.locationRequested
    if (requested.isNotEmpty()) Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(stringResource(R.string.loc_requested_body), modifier = Modifier.padding(16.dp))
        Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = { turnOn(requested) }) {
                Text(stringResource(if (requested == "find") R.string.loc_requested_find else R.string.loc_requested_share))
            }
            TextButton(onClick = { ClearLocationRequested(); version++ }) { Text(stringResource(R.string.loc_ignore)) }
        }
    }

    // The switch shows Prefs.locationSharing. It moves only when Prefs changes, which after turnOn
    // can wait for consent and permission.
    SettingSwitch(R.string.loc_share_title, stringResource(R.string.loc_share_body), Prefs.locationSharing) {
        if (it) turnOn("share") else turnOff("share")
    }
    // The find explanation changes with whether a sync group is set.
    SettingSwitch(R.string.loc_find_title, stringResource(if (Prefs.syncGroup != null) R.string.loc_find_body_group
        else R.string.loc_find_body_no_group), Prefs.locationFindable) { if (it) turnOn("find") else turnOff("find") }

    // The permission steps go none, then while in use, then always. At most one request button
    // shows, matching the next missing step.
    val perm = when {
        !Locations.hasForeground(ctx) -> R.string.loc_perm_none
        !Locations.hasBackground(ctx) -> R.string.loc_perm_foreground
        else -> R.string.loc_perm_always
    }
    Text(stringResource(perm), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (perm == R.string.loc_perm_none) OutlinedButton(onClick = ForegroundPermissionRequest(foregroundLauncher, askForeground)) {
            Text(stringResource(R.string.loc_allow_location))
        }
        if (perm == R.string.loc_perm_foreground) OutlinedButton(onClick = BackgroundPermissionRequest(backgroundLauncher, askBackground)) {
            Text(stringResource(R.string.loc_allow_always))
        }
        // Opens the system details page for this package, where the user can change permissions by
        // hand.
        TextButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
        }) { Text(stringResource(R.string.loc_app_settings)) }
    }

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.loc_share_with_title), fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.loc_share_with_body), style = MaterialTheme.typography.bodySmall)
    // The people list is reloaded only when the devices flow or version changes. Ticking a
    // checkbox bumps version, so the ticks are read again.
    val people = remember(devices, version) { Locations.people() }
    if (people.isEmpty()) Text(stringResource(R.string.loc_share_with_empty), color = MaterialTheme.colorScheme.outline)
    val seen by Locations.seen.collectAsState()
    people.forEach { person ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // One tick shares or unshares all of a person's device ids at once.
            Checkbox(person.ticked, { Locations.setPersonShared(ctx, person.devices.map { d -> d.id }, it); version++ })
            Column(Modifier.weight(1f)) {
                Text(person.title)
                // Picks one of four texts, from whether any device has location on and whether any
                // device's id is in the seen map.
                val on = person.devices.any { it.locOn }
                val hasSeen = person.devices.any { it.id in seen }
                Text(stringResource(when {
                    on && hasSeen -> R.string.loc_person_on_seen
                    on -> R.string.loc_person_on
                    hasSeen -> R.string.loc_person_off_seen
                    else -> R.string.loc_person_off
                }), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.loc_send_title), fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.loc_send_body), style = MaterialTheme.typography.bodySmall)
    // The offered values are minutes. 1 and 60 get their own wording, and other values such as 5
    // use the formatted string. Unlike the switches, applySettings is called here without
    // restartService.
    Choices(listOf(1, 5, 15, 60), Prefs.locationIntervalMin, {
        when (it) {
            1 -> stringResource(R.string.loc_send_every_minute)
            60 -> stringResource(R.string.loc_send_every_hour)
            else -> stringResource(R.string.loc_send_every_n_min, it)
        }
    }) { Prefs.locationIntervalMin = it; Locations.applySettings(ctx); version++ }
    Text(stringResource(R.string.loc_watch_title), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    Text(stringResource(R.string.loc_watch_body), style = MaterialTheme.typography.bodySmall)
    // The offered values are seconds, with 60 worded as a minute. The choice is only stored in
    // Prefs here.
    Choices(listOf(5, 15, 30, 60), Prefs.locationWatchSec, {
        if (it == 60) stringResource(R.string.loc_watch_every_minute) else stringResource(R.string.loc_watch_every_n_s, it)
    }) { Prefs.locationWatchSec = it; version++ }
    SettingSwitch(R.string.loc_ring_allow_title, stringResource(R.string.loc_ring_allow_body), Prefs.locationRingAllowed) {
        Prefs.locationRingAllowed = it; version++
    }

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.loc_other_devices_title), fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.loc_other_devices_body), style = MaterialTheme.typography.bodySmall)
    // Each switch shows the device's findOn value from the devices flow. Toggling it only sends a
    // request and toasts the reply, so the switch changes when the flow does.
    val siblings = devices.filter { it.sync }
    if (siblings.isEmpty()) Text(stringResource(R.string.loc_no_other_sync), color = MaterialTheme.colorScheme.outline)
    siblings.forEach { d ->
        SettingSwitch(null, d.name, d.findOn, stringResource(R.string.loc_i_can_find_it)) { on ->
            Locations.requestAdvertise(d.id, find = true, on = on) { ok ->
                ctx.toast(ctx.getString(if (ok) R.string.loc_asked_device else R.string.loc_could_not_reach, d.name))
            }
        }
    }

    // Confirming closes the dialog, records consent and re-enters turnOn, which now goes on to the
    // permission check. Dismissing only closes the dialog.
    consentFor.value?.let { kind ->
        AlertDialog(
            onDismissRequest = { consentFor.value = null },
            confirmButton = { TextButton(onClick = {
                consentFor.value = null
                Prefs.locationConsented = true
                turnOn(kind)
            }) { Text(stringResource(R.string.loc_agree_continue)) } },
            dismissButton = { TextButton(onClick = { consentFor.value = null }) { Text(stringResource(R.string.loc_not_now)) } },
            title = { Text(stringResource(R.string.loc_consent_title)) },
            text = { Text(stringResource(if (kind == "find") R.string.loc_consent_find else R.string.loc_consent_share)) },
        )
    }
    // Confirming runs the same foreground request as the "allow location" button.
    if (askForeground.value) AlertDialog(
        onDismissRequest = ForegroundPermissionDismiss(askForeground),
        confirmButton = { TextButton(onClick = ForegroundPermissionRequest(foregroundLauncher, askForeground),
            content = LocationsContinueLabel) },
        dismissButton = { TextButton(onClick = ForegroundPermissionDismiss(askForeground)) { Text(stringResource(R.string.loc_cancel)) } },
        title = { Text(stringResource(R.string.loc_allow_location)) },
        text = { Text(stringResource(R.string.loc_needs_permission)) },
    )
    // The confirm button runs BackgroundPermissionRequest. The dismiss button is labelled to keep
    // location only while the app is open.
    if (askBackground.value) AlertDialog(
        onDismissRequest = BackgroundPermissionDismiss(askBackground),
        confirmButton = { TextButton(onClick = BackgroundPermissionRequest(backgroundLauncher, askBackground)) {
            Text(stringResource(R.string.loc_open_settings))
        } },
        dismissButton = { TextButton(onClick = BackgroundPermissionDismiss(askBackground),
            content = LocationsOnlyWhileOpenLabel) },
        title = { Text(stringResource(R.string.loc_bg_title)) },
        text = { Text(stringResource(R.string.loc_bg_body)) },
    )
}

/**
 * With no title, body becomes the main line in bodyMedium. The sync-device rows use it that way
 * with an extra label.
 */
@Composable
private fun SettingSwitch(title: Int?, body: String, checked: Boolean, label: String? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            if (title != null) Text(stringResource(title), fontWeight = FontWeight.Bold)
            Text(body, style = if (title != null) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
            if (label != null) Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A chip is selected when its value equals current. If current is not among the values, no chip is
 * selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(values: List<Int>, current: Int, label: @Composable (Int) -> String, onPick: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v -> FilterChip(v == current, { onPick(v) }, { Text(label(v)) }) }
    }
}

/** Which switch ("share" or "find") waits for the permission answer. */
fun setPendingKind(state: MutableState<String>, kind: String) { state.value = kind }

/**
 * Sets the flag that shows the foreground explanation dialog.
 */
fun setAskForeground(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Sets the flag that shows the background explanation dialog.
 */
fun setAskBackground(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Turns the switch [kind] on once the location permission is there, and asks for the rest. */
fun switchOn(ctx: Context, notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
             askBackground: MutableState<Boolean>, kind: String) {
    // Any kind other than "find" turns sharing on.
    if (kind == "find") Prefs.locationFindable = true else Prefs.locationSharing = true
    // Consent is recorded here too, so every path that reaches switchOn leaves it set.
    Prefs.locationConsented = true
    // The request card is cleared only when it asked for this same kind.
    if (Prefs.locationRequested == kind) Prefs.locationRequested = ""
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested below
    // that.
    if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    // Raising the flag shows the background dialog on the next composition.
    if (!Locations.hasBackground(ctx)) askBackground.value = true
    // The service restarts last, so it starts with the Prefs values written above.
    Locations.applySettings(ctx, restartService = true)
}
