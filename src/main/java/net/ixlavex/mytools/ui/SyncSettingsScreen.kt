package net.ixlavex.mytools.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.PairingInfo
import net.ixlavex.mytools.intercom.Qr
import net.ixlavex.mytools.sync.Sync

@Composable
fun SyncSettingsScreen(onBack: () -> Unit, onOpenPairScan: () -> Unit, onOpenBridgeScan: () -> Unit) {
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.sync_settings_title), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            SyncSettingsContent(onOpenPairScan, onOpenBridgeScan)
        }
    }
}

/** Name, group password, switches, pairing by QR or address, linked devices and the bridge. */
@Composable
fun SyncSettingsContent(onScan: () -> Unit, onScanBridge: () -> Unit) {
    val ctx = LocalContext.current
    // Leaving the settings applies them: new password, switch, name.
    DisposableEffect(Unit) { SyncSettingsDisposable(ctx) }
    var name by remember { mutableStateOf(Prefs.syncName) }
    var password by remember { mutableStateOf(Prefs.syncGroup.orEmpty()) }
    val showQr = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val address = remember { mutableStateOf("") }
    var manual by remember { mutableStateOf(Prefs.syncManual) }
    val peers by Sync.peers.collectAsState()

    OutlinedTextField(name, { name = it; Prefs.syncName = it.trim() },
        label = { Text(stringResource(R.string.sync_device_name)) },
        placeholder = { Text(stringResource(R.string.sync_device_name_hint)) },
        singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(password, { password = it; Prefs.syncGroup = it.trim().ifEmpty { null } },
        label = { Text(stringResource(R.string.sync_password)) },
        placeholder = { Text(stringResource(R.string.sync_password_hint)) },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    TextButton(onClick = { password = newPassword(); Prefs.syncGroup = password }) {
        Text(stringResource(R.string.sync_generate_password))
    }

    SwitchSetting(R.string.sync_notifications, R.string.sync_notifications_hint, Prefs.syncEnabled) { Prefs.syncEnabled = it }
    SwitchSetting(R.string.sync_auto_dismiss, R.string.sync_auto_dismiss_hint, Prefs.syncAutoDismissKnown) { Prefs.syncAutoDismissKnown = it }
    SwitchSetting(R.string.sync_shade_dismiss, R.string.sync_shade_dismiss_hint, Prefs.syncShadeDismiss) { Prefs.syncShadeDismiss = it }
    SwitchSetting(R.string.sync_summary, R.string.sync_summary_hint, Prefs.syncSummary) { Prefs.syncSummary = it }

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.sync_link_another), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(R.string.sync_link_hint), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
        OutlinedButton(onClick = { showQr.value = true }, enabled = password.isNotBlank()) {
            Text(stringResource(R.string.sync_show_qr))
        }
        OutlinedButton(onClick = onScan) { Text(stringResource(R.string.sync_scan_qr)) }
    }
    OutlinedButton(onClick = { address.value = ""; showAdd.value = true }) { Text(stringResource(R.string.sync_add_by_ip)) }

    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text(stringResource(R.string.sync_linked_devices), style = MaterialTheme.typography.titleSmall)
    val manualOnly = manual.filter { a -> peers.none { "${it.host}:${it.port}" == a } }
    if (peers.isEmpty() && manualOnly.isEmpty()) Text(stringResource(R.string.sync_no_devices),
        color = MaterialTheme.colorScheme.outline)
    peers.forEach { p -> LinkedDevice(p.name, if (p.manual) stringResource(R.string.sync_added_by_address) else null,
        if (p.manual) ({ manual = manual - "${p.host}:${p.port}"; Prefs.syncManual = manual; Sync.refreshNow() }) else null) }
    manualOnly.forEach { a -> LinkedDevice(a, stringResource(R.string.sync_added_by_address)) {
        manual = manual - a; Prefs.syncManual = manual; Sync.refreshNow()
    } }

    BridgeSection(sync = true, onScan = onScanBridge)

    if (showQr.value) {
        val ip = remember { wifiIp() }
        AlertDialog(
            onDismissRequest = ShowQrDismiss(showQr),
            confirmButton = { TextButton(onClick = ShowQrDismiss(showQr)) { Text(stringResource(R.string.sync_done)) } },
            title = { Text(stringResource(R.string.sync_qr_title)) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (ip == null) Text(stringResource(R.string.sync_qr_no_wifi))
                    else {
                        val bmp = remember(ip) {
                            Qr.bitmap(Qr.encode(PairingInfo(password.trim(), ip, Sync.listeningPort, Prefs.syncName, "sync")))
                        }
                        Image(bmp.asImageBitmap(), stringResource(R.string.sync_qr_description), Modifier.size(240.dp))
                        Text(stringResource(R.string.sync_qr_warning), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
    if (showAdd.value) {
        AlertDialog(
            onDismissRequest = HideAddDialogAction(showAdd),
            confirmButton = {
                TextButton(onClick = {
                    // Addresses without a port get the default sync port.
                    val a = address.value.trim().let { if (':' in it) it else "$it:${Sync.DEFAULT_PORT}" }
                    if (address.value.isNotBlank()) { manual = manual + a; Prefs.syncManual = manual }
                    showAdd.value = false
                    Sync.refreshNow()
                }) { Text(stringResource(R.string.sync_add)) }
            },
            dismissButton = { TextButton(onClick = HideAddDialogAction(showAdd)) { Text(stringResource(R.string.sync_cancel)) } },
            title = { Text(stringResource(R.string.sync_add_by_ip)) },
            text = {
                OutlinedTextField(address.value, AddressInputHandler(address), singleLine = true,
                    placeholder = { Text(stringResource(R.string.sync_add_address_hint)) })
            },
        )
    }
}

@Composable
private fun SwitchSetting(title: Int, hint: Int, initial: Boolean, onChange: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), fontWeight = FontWeight.Bold)
            Text(stringResource(hint), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = on, onCheckedChange = { on = it; onChange(it) })
    }
}

@Composable
private fun LinkedDevice(name: String, note: String?, onRemove: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name)
            if (note != null) Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        if (onRemove != null) TextButton(onClick = onRemove) { Text(stringResource(R.string.sync_remove)) }
    }
}

/** A group password of 16 letters and digits, without look-alikes. */
private fun newPassword(): String {
    val chars = "abcdefghjkmnpqrstuvwxyz23456789"
    val rnd = SecureRandom()
    return (1..16).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
}

/** This device's IPv4 address on the local network, or null without one. */
private fun wifiIp(): String? = try {
    NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
} catch (_: Exception) { null }
