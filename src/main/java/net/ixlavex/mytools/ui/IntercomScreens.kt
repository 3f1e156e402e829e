package net.ixlavex.mytools.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.format.DateUtils
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.intercom.IntercomPlayer
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.PairingInfo
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.intercom.Qr
import net.ixlavex.mytools.intercom.QrAnalyzer

// The intercom screens: the device list with the recording card and the inbox, the intercom
// settings, and the QR scan for pairing and bridge addresses.

internal const val MAX_MESSAGE_MS = 60_000

@Composable
fun IntercomScreen(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current
    val peers = Intercom.peers.collectAsState()
    val selected = Prefs.intercomSelected.collectAsState()
    val phase = remember { mutableStateOf(Phase.Idle) }
    val sending = remember { mutableStateOf(false) }
    val elapsed = remember { mutableIntStateOf(0) }
    val pushToTalk = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<Mp3Recorder?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val nowPlaying = IntercomPlayer.playing.collectAsState()
    val autoDeleteSent = remember { mutableStateOf(Prefs.intercomAutoDeleteSent) }
    val autoDeleteReceived = remember { mutableStateOf(Prefs.intercomAutoDeleteReceived) }
    val messages = remember { Logger.dao.messages() }.collectAsState(initial = emptyList())
    val openMessage = remember { mutableStateOf<IntercomMessage?>(null) }
    val confirmOne = remember { mutableStateOf<IntercomMessage?>(null) }
    val confirmBulk = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val onPermission = { granted: Boolean ->
        status.value = ctx.getString(
            if (granted) R.string.intercom_status_mic_allowed else R.string.intercom_status_mic_permission_needed
        )
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onPermission)
    val pttPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onPermission)

    val hasGroup = Prefs.intercomGroup != null
    DisposableEffect(hasGroup) {
        if (hasGroup) Intercom.acquireDiscovery(ctx)
        ReleaseDiscoveryOnDispose(hasGroup)
    }
    // Shows the recording time; a recording that stopped by itself at the limit ends like a stop
    // or a release.
    LaunchedEffect(phase.value) {
        while (phase.value == Phase.Recording) {
            val r = recorder.value ?: break
            elapsed.intValue = r.elapsedMs
            if (!r.running) {
                if (pushToTalk.value) releasePushToTalk(ctx, recorder, pushToTalk, phase, elapsed, file, status, peers, selected, sending)
                else stopRecordingClick(ctx, recorder, elapsed, file, phase, status)()
                break
            }
            delay(100)
        }
    }

    Scaffold(topBar = {
        GradientTopBar(stringResource(R.string.intercom_title), onBack) {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.intercom_settings_cd))
            }
        }
    }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = IntercomListContent(
                onOpenSettings, peers, selected, phase, sending, elapsed, pushToTalk, ctx, recorder, file,
                status, micPermission, pttPermission, nowPlaying, autoDeleteSent, autoDeleteReceived,
                messages, openMessage,
            ),
        )
    }

    openMessage.value?.let { m ->
        val received = m.direction == Intercom.RECEIVED
        AlertDialog(
            onDismissRequest = DismissOpenMessage(openMessage),
            title = { Text(stringResource(if (received) R.string.intercom_from_name else R.string.intercom_to_name, m.peerName)) },
            text = {
                Column {
                    Text(DateUtils.formatDateTime(ctx, m.ts, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME) +
                        " · " + DateUtils.formatElapsedTime(m.durationMs / 1000))
                    TextButton(onClick = PlayMessageAction(ctx, m, openMessage), content = IntercomPlayAgainLabel)
                    TextButton(onClick = ReplyToMessageAction(m, ctx, status, openMessage), content = IntercomReplyLabel)
                    TextButton(onClick = ConfirmOneAction(m, confirmOne, openMessage), content = IntercomDeleteWideLabel)
                    TextButton(
                        onClick = ConfirmBulkAction(m, m.peerKey, m.peerName, confirmBulk, openMessage),
                    ) {
                        MessageButtonLabel(stringResource(
                            if (received) R.string.intercom_delete_all_from else R.string.intercom_delete_all_to, m.peerName
                        ))(this)
                    }
                }
            },
            confirmButton = { TextButton(onClick = DismissOpenMessage(openMessage), content = IntercomCloseLabel) },
        )
    }
    confirmOne.value?.let { m ->
        AlertDialog(
            onDismissRequest = CancelConfirmOne(confirmOne),
            title = { Text(stringResource(R.string.intercom_delete_message_title)) },
            text = { Text(stringResource(R.string.intercom_delete_message_body, m.peerName)) },
            confirmButton = { TextButton(onClick = DeleteOneAction(m, confirmOne), content = IntercomDeleteLabel) },
            dismissButton = { TextButton(onClick = CancelConfirmOne(confirmOne)) { Text(stringResource(R.string.intercom_cancel)) } },
        )
    }
    confirmBulk.value?.let { (direction, key, name) ->
        val count = messages.value.count { it.direction == direction && it.peerKey == key }
        AlertDialog(
            onDismissRequest = CancelConfirmBulk(confirmBulk),
            title = { Text(pluralStringResource(R.plurals.intercom_delete_messages_title, count, count)) },
            text = {
                Text(stringResource(
                    if (direction == Intercom.RECEIVED) R.string.intercom_delete_all_received_body
                    else R.string.intercom_delete_all_sent_body, name
                ))
            },
            confirmButton = { TextButton(onClick = DeleteBulkAction(direction, key, confirmBulk), content = IntercomDeleteLabel) },
            dismissButton = { TextButton(onClick = CancelConfirmBulk(confirmBulk)) { Text(stringResource(R.string.intercom_cancel)) } },
        )
    }
}

// --- list items ----------------------------------------------------------------------------

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
}

internal val peersHeader: @Composable LazyItemScope.() -> Unit = { Heading(stringResource(R.string.intercom_devices_heading)) }
internal val noPeersItem: @Composable LazyItemScope.() -> Unit = { Hint(stringResource(R.string.intercom_no_devices)) }
internal val controlsHeader: @Composable LazyItemScope.() -> Unit = { Heading(stringResource(R.string.intercom_send)) }
internal val inboxHeader: @Composable LazyItemScope.() -> Unit = { Heading(stringResource(R.string.intercom_messages_heading)) }
internal val emptyInboxItem: @Composable LazyItemScope.() -> Unit = { Hint(stringResource(R.string.intercom_no_messages)) }

internal fun IntercomSettingsBanner(onSettings: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.intercom_setup_group_title), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.intercom_setup_group_body), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onSettings, modifier = Modifier.padding(top = 8.dp)) {
                Text(stringResource(R.string.intercom_open_settings))
            }
        }
    }
}

@Composable
fun ReceivedItem(message: IntercomMessage, playing: Boolean, onClick: () -> Unit, onPlay: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(
                    if (message.direction == Intercom.RECEIVED) R.string.intercom_from_name else R.string.intercom_to_name,
                    message.peerName,
                ),
                fontWeight = FontWeight.Medium,
            )
            Hint(DateUtils.getRelativeTimeSpanString(message.ts).toString() + " · " +
                DateUtils.formatElapsedTime(message.durationMs / 1000))
        }
        TextButton(onClick = onPlay) {
            Text(stringResource(if (playing) R.string.intercom_listen_stop else R.string.intercom_play))
        }
    }
}

@Composable
fun PushToTalkButton(enabled: Boolean, active: Boolean, onPress: () -> Unit, onRelease: () -> Unit, modifier: Modifier) {
    val enabledNow = rememberUpdatedState(enabled)
    val down = rememberUpdatedState(onPress)
    val up = rememberUpdatedState(onRelease)
    Box(
        modifier
            .background(
                when {
                    active -> Color(0xFFA94442)
                    enabled -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.outline
                },
                RoundedCornerShape(20.dp),
            )
            .pointerInput(Unit) { awaitEachGesture { pushToTalkGesture(enabledNow, down, up) } },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(if (active) R.string.intercom_release_to_send else R.string.intercom_push_to_talk),
            color = Color.White, fontWeight = FontWeight.Bold,
        )
    }
}

// --- peers ---------------------------------------------------------------------------------

fun addressOf(peer: Peer): String = "${peer.host}:${peer.port}"

internal fun ticked(selected: State<Set<String>>, peer: Peer): Boolean =
    peer.key in selected.value || addressOf(peer) in selected.value

internal fun IntercomPeerClick(isTicked: Boolean, peer: Peer, selected: State<Set<String>>): () -> Unit =
    { IntercomListContent.setTicked(peer, selected, !isTicked) }

internal fun IntercomPeerCheck(peer: Peer, selected: State<Set<String>>): (Boolean) -> Unit =
    { IntercomListContent.setTicked(peer, selected, it) }

internal fun IntercomPeerManualClick(peer: Peer, selected: State<Set<String>>): () -> Unit = {
    Prefs.intercomManual = Prefs.intercomManual - addressOf(peer) - peer.key
    IntercomListContent.setTicked(peer, selected, false)
    Intercom.probeNow()
}

// --- recording and sending -----------------------------------------------------------------

internal fun seconds(ms: Long): Int = (ms / 1000).toInt()

internal fun startRecording(
    ctx: Context, recorder: MutableState<Mp3Recorder?>, file: MutableState<File?>,
    elapsed: MutableIntState, status: MutableState<String?>, phase: MutableState<Phase>,
) {
    val f = File(ctx.cacheDir, "msg-${System.currentTimeMillis()}.mp3")
    val mp3 = Mp3Recorder(f, MAX_MESSAGE_MS)
    if (mp3.start()) {
        recorder.value = mp3; file.value = f; elapsed.intValue = 0; status.value = null; phase.value = Phase.Recording
    } else status.value = ctx.getString(R.string.intercom_status_mic_failed)
}

internal fun stopRecordingClick(
    ctx: Context, recorderState: MutableState<Mp3Recorder?>, elapsedState: MutableIntState,
    fileState: MutableState<File?>, phaseState: MutableState<Phase>, statusState: MutableState<String?>,
): () -> Unit = {
    recorderState.value?.let { it.stop(); elapsedState.intValue = it.elapsedMs }
    recorderState.value = null
    if (elapsedState.intValue < 500) {
        fileState.value?.delete(); fileState.value = null
        statusState.value = ctx.getString(R.string.intercom_status_too_short)
        phaseState.value = Phase.Idle
    } else phaseState.value = Phase.Review
}

internal fun recordClick(
    ctx: Context, micPermission: ManagedActivityResultLauncher<String, Boolean>, recorderState: MutableState<Mp3Recorder?>,
    fileState: MutableState<File?>, elapsedState: MutableIntState, statusState: MutableState<String?>, phaseState: MutableState<Phase>,
): () -> Unit = RecordClickAction(ctx, micPermission, recorderState, fileState, elapsedState, statusState, phaseState)

internal fun pushToTalkPress(
    ctx: Context, pttPermission: ManagedActivityResultLauncher<String, Boolean>, phaseState: MutableState<Phase>,
    sendingState: MutableState<Boolean>, peersState: State<List<Peer>>, selectedState: State<Set<String>>,
    statusState: MutableState<String?>, pushToTalkState: MutableState<Boolean>, recorderState: MutableState<Mp3Recorder?>,
    fileState: MutableState<File?>, elapsedState: MutableIntState,
): () -> Unit = PushToTalkPressAction(
    ctx, pttPermission, phaseState, sendingState, peersState, selectedState, statusState,
    pushToTalkState, recorderState, fileState, elapsedState,
)

internal fun pushToTalkRelease(
    ctx: Context, recorderState: MutableState<Mp3Recorder?>, pushToTalkState: MutableState<Boolean>,
    phaseState: MutableState<Phase>, elapsedState: MutableIntState, fileState: MutableState<File?>,
    statusState: MutableState<String?>, peersState: State<List<Peer>>, selectedState: State<Set<String>>,
    sendingState: MutableState<Boolean>,
): () -> Unit = PushToTalkReleaseAction(
    ctx, recorderState, pushToTalkState, phaseState, elapsedState, fileState, statusState,
    peersState, selectedState, sendingState,
)

internal fun playClick(ctx: Context, fileState: MutableState<File?>, playing: Boolean): () -> Unit =
    PlayListenAction(playing, ctx, fileState)

internal fun sendReviewClick(
    fileState: MutableState<File?>, elapsedState: MutableIntState, ctx: Context, peersState: State<List<Peer>>,
    selectedState: State<Set<String>>, statusState: MutableState<String?>, sendingState: MutableState<Boolean>,
    phaseState: MutableState<Phase>,
): () -> Unit = SendAction(fileState, elapsedState, ctx, peersState, selectedState, statusState, sendingState, phaseState)

internal fun clearRecordingClick(
    fileState: MutableState<File?>, phaseState: MutableState<Phase>, statusState: MutableState<String?>,
): () -> Unit = DiscardAction(fileState, phaseState, statusState)

internal fun autoDeleteSentToggle(state: MutableState<Boolean>): () -> Unit = AutoDeleteSentToggleAction(state)
internal fun autoDeleteSentChange(state: MutableState<Boolean>): (Boolean) -> Unit = AutoDeleteSentChanged(state)
internal fun autoDeleteReceivedToggle(state: MutableState<Boolean>): () -> Unit = AutoDeleteReceivedToggleAction(state)
internal fun autoDeleteReceivedChange(state: MutableState<Boolean>): (Boolean) -> Unit = AutoDeleteReceivedChanged(state)

internal fun pressPushToTalk(
    ctx: Context, pttPermission: ManagedActivityResultLauncher<String, Boolean>, phase: MutableState<Phase>,
    sending: MutableState<Boolean>, peers: State<List<Peer>>, selected: State<Set<String>>,
    status: MutableState<String?>, pushToTalk: MutableState<Boolean>, recorder: MutableState<Mp3Recorder?>,
    file: MutableState<File?>, elapsed: MutableIntState,
) {
    if (phase.value != Phase.Idle || sending.value) return
    if (peers.value.none { ticked(selected, it) }) {
        status.value = ctx.getString(R.string.intercom_status_tick_one_first); return
    }
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        pttPermission.launch(Manifest.permission.RECORD_AUDIO); return
    }
    startRecording(ctx, recorder, file, elapsed, status, phase)
    if (phase.value == Phase.Recording) pushToTalk.value = true
}

internal fun releasePushToTalk(
    ctx: Context, recorder: MutableState<Mp3Recorder?>, pushToTalk: MutableState<Boolean>,
    phase: MutableState<Phase>, elapsed: MutableIntState, file: MutableState<File?>,
    status: MutableState<String?>, peers: State<List<Peer>>, selected: State<Set<String>>,
    sending: MutableState<Boolean>,
) {
    if (!pushToTalk.value) return
    pushToTalk.value = false
    val mp3 = recorder.value ?: return
    mp3.stop()
    elapsed.intValue = mp3.elapsedMs
    recorder.value = null
    phase.value = Phase.Idle
    val recorded = file.value
    if (recorded == null || mp3.elapsedMs < 500) {
        recorded?.delete(); file.value = null
        status.value = ctx.getString(R.string.intercom_status_hold_button); return
    }
    sendRecording(ctx, peers, selected, status, sending, file, phase, recorded, mp3.elapsedMs)
}

internal fun sendRecording(
    ctx: Context, peers: State<List<Peer>>, selected: State<Set<String>>, status: MutableState<String?>,
    sending: MutableState<Boolean>, file: MutableState<File?>, phase: MutableState<Phase>,
    recorded: File, durationMs: Int,
) {
    val to = peers.value.filter { ticked(selected, it) }
    if (to.isEmpty()) { status.value = ctx.getString(R.string.intercom_status_tick_one); return }
    sending.value = true
    status.value = ctx.getString(R.string.intercom_status_sending)
    Intercom.send(ctx, to, recorded, durationMs) { results ->
        sending.value = false
        val missing = to.filter { results[it.key] != true }
        status.value = if (missing.isEmpty())
            ctx.getString(R.string.intercom_status_sent_to, to.joinToString(transform = RecordingPeerName))
        else ctx.getString(R.string.intercom_status_not_reached, missing.joinToString(transform = RecordingPeerName))
        file.value = null
        phase.value = Phase.Idle
    }
}

// --- settings ------------------------------------------------------------------------------

@Composable
fun IntercomSettingsScreen(onBack: () -> Unit, onOpenPairScan: () -> Unit, onOpenBridgeScan: () -> Unit) {
    Scaffold(topBar = { GradientTopBar(stringResource(R.string.intercom_settings_title), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            IntercomSettingsContent(onOpenPairScan, onOpenBridgeScan)
        }
    }
}

/** The local IPv4 address other devices on the Wi-Fi reach this one at, or null. */
private fun localAddress(): String? = try {
    NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
} catch (_: Exception) { null }

@Composable
private fun SwitchRow(title: String, lead: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(lead, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
fun IntercomSettingsContent(onScan: () -> Unit, onScanBridge: () -> Unit) {
    val ctx = LocalContext.current
    var name by remember { mutableStateOf(Prefs.intercomName) }
    var group by remember { mutableStateOf(Prefs.intercomGroup.orEmpty()) }
    var receive by remember { mutableStateOf(Prefs.intercomReceive) }
    var beep by remember { mutableStateOf(Prefs.intercomBeep) }
    var minVolume by remember { mutableIntStateOf(Prefs.intercomMinVolume) }
    val manual = remember { mutableStateOf(Prefs.intercomManual) }
    val showAdd = remember { mutableStateOf(false) }
    val address = remember { mutableStateOf("") }
    val showQr = remember { mutableStateOf(false) }
    // Leaving the settings applies them.
    DisposableEffect(Unit) { IntercomReconfigureOnDispose(ctx) }

    OutlinedTextField(
        value = name, onValueChange = { name = it; Prefs.intercomName = it },
        label = { Text(stringResource(R.string.intercom_device_name_label)) },
        placeholder = { Text(stringResource(R.string.intercom_device_name_hint)) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = group, onValueChange = { group = it; Prefs.intercomGroup = it },
        label = { Text(stringResource(R.string.intercom_group_password_label)) },
        placeholder = { Text(stringResource(R.string.intercom_group_password_hint)) },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
    TextButton(onClick = {
        val bytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        group = bytes.joinToString("") { "%02x".format(it) }
        Prefs.intercomGroup = group
    }) { Text(stringResource(R.string.intercom_generate_password)) }

    Heading(stringResource(R.string.intercom_pair_heading))
    Text(stringResource(R.string.intercom_pair_body), style = MaterialTheme.typography.bodySmall)
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { showQr.value = true }, enabled = group.isNotBlank()) { Text(stringResource(R.string.intercom_show_qr)) }
        OutlinedButton(onClick = onScan) { Text(stringResource(R.string.intercom_scan_qr)) }
    }
    OutlinedButton(onClick = { address.value = ""; showAdd.value = true }, modifier = Modifier.padding(top = 4.dp)) {
        Text(stringResource(R.string.intercom_add_by_ip))
    }

    SwitchRow(stringResource(R.string.intercom_receive_title), stringResource(R.string.intercom_receive_body), receive) {
        receive = it; Prefs.intercomReceive = it
    }
    SwitchRow(stringResource(R.string.intercom_beep_title), stringResource(R.string.intercom_beep_body), beep) {
        beep = it; Prefs.intercomBeep = it
    }
    Text(stringResource(R.string.intercom_min_volume_hint), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 12.dp))
    Slider(
        value = minVolume.toFloat(), valueRange = 0f..100f, steps = 9,
        onValueChange = { minVolume = it.toInt(); Prefs.intercomMinVolume = minVolume },
    )
    Hint(if (minVolume == 0) stringResource(R.string.intercom_min_volume_off) else stringResource(R.string.intercom_min_volume_pct, minVolume))

    BridgeSection(false, onScanBridge)

    if (showAdd.value) {
        AlertDialog(
            onDismissRequest = HideAddDialogAction(showAdd),
            title = { Text(stringResource(R.string.intercom_add_dialog_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.intercom_add_dialog_body))
                    OutlinedTextField(
                        value = address.value, onValueChange = AddressInputHandler(address), singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = AddManualPeerAction(address, manual, showAdd), enabled = address.value.isNotBlank()) {
                    Text(stringResource(R.string.intercom_add))
                }
            },
            dismissButton = { TextButton(onClick = HideAddDialogAction(showAdd)) { Text(stringResource(R.string.intercom_cancel)) } },
        )
    }
    if (showQr.value) {
        val host = remember { localAddress() }
        AlertDialog(
            onDismissRequest = ShowQrDismiss(showQr),
            title = { Text(stringResource(R.string.intercom_qr_dialog_title)) },
            text = {
                if (host == null) Text(stringResource(R.string.intercom_qr_need_wifi))
                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val qr = remember(group, host, name) {
                        Qr.bitmap(Qr.encode(PairingInfo(group, host, Intercom.listeningPort, name))).asImageBitmap()
                    }
                    Image(qr, contentDescription = stringResource(R.string.intercom_qr_cd), modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                    Text(stringResource(R.string.intercom_qr_warning), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = ShowQrDismiss(showQr)) { Text(stringResource(R.string.intercom_done)) } },
        )
    }
}

// --- QR scan -------------------------------------------------------------------------------

/** Camera preview that hands every decoded QR text to [onText] on the main thread. */
@Composable
private fun QrCamera(onText: (String) -> Unit, modifier: Modifier) {
    val owner = LocalLifecycleOwner.current
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val analyzerThread = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose { provider.value?.unbindAll(); analyzerThread.shutdown() }
    }
    AndroidView(modifier = modifier, factory = { c ->
        PreviewView(c).also { view ->
            val future = ProcessCameraProvider.getInstance(c)
            future.addListener({
                try {
                    val cameras = future.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    analysis.setAnalyzer(analyzerThread, QrAnalyzer { text -> view.post { onText(text) } })
                    cameras.unbindAll()
                    cameras.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    provider.value = cameras
                } catch (_: Exception) {
                    // no usable camera; the text field still works
                }
            }, ContextCompat.getMainExecutor(c))
        }
    })
}

@Composable
fun PairScanScreen(onBack: () -> Unit, role: String = "intercom") {
    val ctx = LocalContext.current
    val bridge = role.endsWith("-bridge")
    val kind = if (role.startsWith("sync")) "sync" else "intercom"
    val found = remember { mutableStateOf<PairingInfo?>(null) }
    val wrongKind = remember { mutableStateOf(false) }
    val bridgeUrl = remember { mutableStateOf<String?>(null) }
    val handler = remember { PairScanTextHandler(bridge, bridgeUrl, wrongKind, kind, found) }
    var camera by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camera = it }
    LaunchedEffect(Unit) { if (!camera) permission.launch(Manifest.permission.CAMERA) }
    var typed by remember { mutableStateOf("") }

    Scaffold(topBar = { GradientTopBar(stringResource(R.string.intercom_scan_title), onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(stringResource(if (bridge) R.string.intercom_scan_point_bridge else R.string.intercom_scan_point_other))
            if (camera) QrCamera(handler, Modifier.fillMaxWidth().aspectRatio(1f).padding(vertical = 8.dp))
            else Hint(stringResource(R.string.intercom_scan_camera_needed))
            if (wrongKind.value) {
                Text(
                    stringResource(when {
                        bridge -> R.string.intercom_scan_not_web_address
                        kind == "sync" -> R.string.intercom_scan_wrong_sync
                        else -> R.string.intercom_scan_wrong_intercom
                    }),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            OutlinedTextField(value = typed, onValueChange = { typed = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Button(onClick = { handler(typed.trim()) }, enabled = typed.isNotBlank(), modifier = Modifier.padding(top = 4.dp)) {
                Text(stringResource(if (bridge) R.string.intercom_bridge_use_it else R.string.intercom_join))
            }
        }
    }

    found.value?.let { info ->
        val sync = kind == "sync"
        val current = if (sync) Prefs.syncGroup else Prefs.intercomGroup
        AlertDialog(
            onDismissRequest = ClearFoundPairing(found),
            title = { Text(stringResource(R.string.intercom_join_title)) },
            text = {
                Text(stringResource(
                    if (current != null && current != info.password) R.string.intercom_join_body_replace else R.string.intercom_join_body,
                    info.name.ifEmpty { info.host },
                ))
            },
            confirmButton = { TextButton(onClick = PairingSaveAction(sync, info, ctx, onBack, found)) { Text(stringResource(R.string.intercom_join)) } },
            dismissButton = { TextButton(onClick = ClearFoundPairing(found)) { Text(stringResource(R.string.intercom_cancel)) } },
        )
    }
    bridgeUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = ClearBridgeUrl(bridgeUrl),
            title = { Text(stringResource(R.string.intercom_bridge_confirm_title)) },
            text = {
                Text(stringResource(
                    if (kind == "sync") R.string.intercom_bridge_confirm_body_sync else R.string.intercom_bridge_confirm_body_group, url
                ))
            },
            confirmButton = {
                TextButton(onClick = PairBridgeConfirm(kind == "sync", url, ctx, onBack, bridgeUrl)) {
                    Text(stringResource(R.string.intercom_bridge_use_it))
                }
            },
            dismissButton = { TextButton(onClick = ClearBridgeUrl(bridgeUrl)) { Text(stringResource(R.string.intercom_cancel)) } },
        )
    }
}
