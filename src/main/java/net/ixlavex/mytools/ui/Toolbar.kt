package net.ixlavex.mytools.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.intercom.Bridge
import net.ixlavex.mytools.intercom.Intercom
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer
import net.ixlavex.mytools.sync.Sync

// The persistent top bar: notifications on the left and, once a group is set, the
// push-to-talk button and the intercom / sync toggles on the right.

// Microphone and speaker with sound waves, built lazily from path data.
private val MicIcon: ImageVector by lazy {
    vector(
        "Mic",
        "M12 14c1.66 0 3-1.34 3-3V5c0-1.66-1.34-3-3-3S9 3.34 9 5v6c0 1.66 1.34 3 3 3z" +
            "M17 11c0 2.76-2.24 5-5 5s-5-2.24-5-5H5c0 3.53 2.61 6.43 6 6.92V21h2v-3.08" +
            "c3.39-.49 6-3.39 6-6.92h-2z"
    )
}
private val SpeakerIcon: ImageVector by lazy {
    vector(
        "Speaker",
        "M3 9v6h4l5 5V4L7 9H3zm13.5 3c0-1.77-1.02-3.29-2.5-4.03v8.05" +
            "c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6.71s-2.11 5.85-5 6.71" +
            "v2.06c4.01-.91 7-4.49 7-8.77s-2.99-7.86-7-8.77z"
    )
}

// Cloud for the bridge toggles and two circulating arrows for sync.
private val CloudIcon: ImageVector by lazy {
    vector(
        "Cloud",
        "M19 18H6c-2.21 0-4-1.79-4-4 0-2.05 1.53-3.76 3.56-3.97C6.77 7.42 9.18 5 12 5" +
            "c3.04 0 5.5 2.46 5.5 5.5v.5H19c1.66 0 3 1.34 3 3s-1.34 3.5-3 3.5z"
    )
}
private val SyncIcon: ImageVector by lazy {
    vector(
        "Sync",
        "M12 4V1L8 5l4 4V6c3.31 0 6 2.69 6 6 0 1.01-.25 1.97-.7 2.8l2.32 2.32" +
            "C20.88 15.61 22 13.95 22 12c0-4.42-3.58-8-8-8zm0 14c-3.31 0-6-2.69-6-6" +
            " 0-1.01.25-1.97.7-2.8L5.68 8.88C4.12 10.39 3 12.05 3 14c0 4.42 3.58 8 8 8v3l4-4-4-4v3z"
    )
}

internal fun vector(name: String, path: String): ImageVector {
    // The 24×24 viewport matches the 0–24 coordinates of the path strings. The black fill is
    // replaced by the tint when drawn through Icon.
    return ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = SolidColor(Color.Black),
        )
        .build()
}

// State of a toolbar toggle: on, on but failing, or off.
private enum class Lamp { On, Problem, Off }

@Composable
private fun ToolbarIcon(icon: ImageVector, description: String, lamp: Lamp, onClick: () -> Unit) {
    // Lit white while on, amber while on but failing, dimmed while off.
    val tint = when (lamp) {
        Lamp.On -> Color.White
        Lamp.Problem -> Color(0xFFE3B462)
        Lamp.Off -> Color.White.copy(alpha = 0.45f)
    }
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(40.dp)
    ) {
        Icon(
            icon,
            contentDescription = description,
            modifier = Modifier.size(22.dp)
                .drawBehind {
                    // Small status dot under the icon unless the toggle is off.
                    if (lamp != Lamp.Off) {
                        drawCircle(
                            tint,
                            radius = 2.dp.toPx(),
                            center = Offset(size.width / 2f, size.height + 4.dp.toPx()),
                        )
                    }
                },
            tint = tint,
        )
    }
}

@Composable
fun MainToolbar(onNotifications: () -> Unit) {
    val context = LocalContext.current
    // Reading `changes` makes the toolbar recompose whenever a preference changes.
    val changes by Prefs.changes.collectAsState()
    val bridgeStatus by Bridge.status.collectAsState()
    val peers = Intercom.peers.collectAsState()
    val selected = Prefs.intercomSelected.collectAsState()
    val hasIntercom = changes >= 0 && Prefs.intercomGroup != null
    val hasSync = changes >= 0 && Prefs.syncGroup != null
    val intercomReceive = Prefs.intercomReceive
    val syncEnabled = Prefs.syncEnabled
    val hasIntercomBridge = hasIntercom && Prefs.intercomBridgeUrl.isNotBlank()
    val hasSyncBridge = hasSync && Prefs.syncBridgeUrl.isNotBlank()

    // Peer discovery runs while an intercom group is set.
    DisposableEffect(hasIntercom) {
        if (hasIntercom) Intercom.acquireDiscovery(context)
        onDispose {
            if (hasIntercom) Intercom.releaseDiscovery()
        }
    }

    val talking = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<Mp3Recorder?>(null) }
    val recordedFile = remember { mutableStateOf<File?>(null) }
    val sending = remember { mutableStateOf(false) }
    val elapsedMs = remember { mutableIntStateOf(0) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        toast(
            context,
            context.getString(if (granted) R.string.toolbar_mic_allowed else R.string.toolbar_mic_needed)
        )
    }

    // Tracks the recording time and sends the message once the recorder stops by itself
    // at the maximum length.
    LaunchedEffect(talking.value) {
        // Polls every 100 ms. It stops when the recorder is cleared by a normal release. When
        // release runs from here, it sets talking to false, which also ends this effect.
        while (talking.value) {
            val r = recorder.value ?: break
            elapsedMs.intValue = r.elapsedMs
            if (!r.running) {
                release(context, recorder, recordedFile, talking, peers, selected, sending)
                break
            }
            delay(100)
        }
    }

    // pointerInput(Unit) is never restarted, so the gesture reads these holders to always call the
    // press and release logic from the latest composition.
    val onPress = rememberUpdatedState {
        press(context, permissionLauncher, talking, sending, peers, selected, recorder, recordedFile, elapsedMs)
    }
    val onRelease = rememberUpdatedState {
        release(context, recorder, recordedFile, talking, peers, selected, sending)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gradients.header())
            .windowInsetsPadding(WindowInsets.systemBars.only(
                WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .height(44.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolbarIcon(Icons.Default.Notifications, stringResource(R.string.home_notifications_title),
            lamp = Lamp.On, onClick = onNotifications)

        Spacer(Modifier.weight(1f))

        if (hasIntercom) {
            // Push to talk: pressing starts the recording, releasing stops it and sends it.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        if (talking.value) Color(0xFFA94442) else Color.Transparent,
                        CircleShape,
                    )
                    .pointerInput(Unit) {
                        // Each gesture waits for the first finger, even one already consumed
                        // elsewhere, and then loops until no pointer is pressed. A multi-finger
                        // hold therefore still sends exactly one message, on the last lift.
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            onPress.value.invoke()
                            do { val event = awaitPointerEvent() }
                            while (event.changes.any { it.pressed })
                            onRelease.value.invoke()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(MicIcon, stringResource(R.string.toolbar_push_to_talk), modifier = Modifier.size(22.dp), tint = Color.White)
            }
            ToolbarIcon(SpeakerIcon,
                stringResource(if (intercomReceive) R.string.toolbar_intercom_on else R.string.toolbar_intercom_off),
                lamp = if (intercomReceive) Lamp.On else Lamp.Off,
                onClick = { Prefs.intercomReceive = !intercomReceive; Intercom.reconfigure(context) })
            if (hasIntercomBridge) {
                ToolbarIcon(CloudIcon,
                    stringResource(if (Prefs.intercomBridgeOn) R.string.toolbar_intercom_bridge_on
                        else R.string.toolbar_intercom_bridge_off),
                    lamp = bridgeLamp(bridgeStatus, Intercom.bridgeChannel, Prefs.intercomBridgeOn),
                    onClick = {})
            }
        }

        // The gap only separates the two groups when both are shown.
        if (hasIntercom && hasSync) Spacer(Modifier.width(10.dp))

        if (hasSync) {
            ToolbarIcon(SyncIcon,
                stringResource(if (syncEnabled) R.string.toolbar_sync_on else R.string.toolbar_sync_off),
                lamp = if (syncEnabled) Lamp.On else Lamp.Off,
                onClick = { Prefs.syncEnabled = !syncEnabled; Intercom.reconfigure(context) })
            if (hasSyncBridge) {
                ToolbarIcon(CloudIcon,
                    stringResource(if (Prefs.syncBridgeOn) R.string.toolbar_sync_bridge_on
                        else R.string.toolbar_sync_bridge_off),
                    lamp = bridgeLamp(bridgeStatus, Sync.bridgeChannel, Prefs.syncBridgeOn),
                    onClick = {})
            }
        }
    }

}

// Lamp of a bridge toggle: off when disabled, on when the channel is connected, problem otherwise.
// `status` is only read so that a bridge status change recomposes the lamp.
private fun bridgeLamp(
    status: Map<String, String>,
    channel: Bridge.Channel,
    on: Boolean,
): Lamp = when {
    !on -> Lamp.Off
    Bridge.isConnected(channel) -> Lamp.On
    else -> Lamp.Problem
}

private fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

// The peers a message goes to: those whose key or host:port is ticked.
private fun targets(peers: List<Peer>, selected: Set<String>): List<Peer> =
    peers.filter { it.key in selected || "${it.host}:${it.port}" in selected }

private fun press(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    talking: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    peers: State<List<Peer>>,
    selected: State<Set<String>>,
    recorder: MutableState<Mp3Recorder?>,
    recordedFile: MutableState<File?>,
    elapsedMs: MutableIntState,
) {
    // Only one message at a time: presses are ignored while recording or while a send awaits its
    // result.
    if (talking.value || sending.value) return
    if (targets(peers.value, selected.value).isEmpty()) {
        toast(context, context.getString(R.string.toolbar_tick_device)); return
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
        // The press ends here even if permission is granted; the user has to press again, and the
        // launcher's toast says so.
        launcher.launch(Manifest.permission.RECORD_AUDIO); return
    }
    // The timestamp keeps each message in its own file in the cache directory.
    val file = File(context.cacheDir, "msg-${System.currentTimeMillis()}.mp3")
    val mp3 = Mp3Recorder(file, MAX_MESSAGE_MS)
    if (mp3.start()) {
        // State is set only after start() succeeds, so recorder is non-null exactly while talking
        // is true.
        recorder.value = mp3; recordedFile.value = file; elapsedMs.intValue = 0; talking.value = true
    } else toast(context, context.getString(R.string.toolbar_mic_failed))
}

private fun release(
    context: Context,
    recorder: MutableState<Mp3Recorder?>,
    recordedFile: MutableState<File?>,
    talking: MutableState<Boolean>,
    peers: State<List<Peer>>,
    selected: State<Set<String>>,
    sending: MutableState<Boolean>,
) {
    // Release can run twice, once from the length watcher and again when the finger lifts.
    // Clearing the recorder below makes the second call return here.
    val mp3 = recorder.value ?: return
    val file = recordedFile.value
    // Stop before reading elapsedMs so the duration is the final length of the file.
    mp3.stop()
    val duration = mp3.elapsedMs
    recorder.value = null
    talking.value = false
    // Under 500 ms the file is deleted, including files from recordings that ended at once.
    if (file == null || duration < 500) {  // a single tap on the button is not a message
        file?.delete()
        toast(context, context.getString(R.string.toolbar_hold_button)); return
    }
    // Targets are fixed when sending starts.
    val to = targets(peers.value, selected.value)
    if (to.isEmpty()) {
        file.delete()
        toast(context, context.getString(R.string.toolbar_nobody)); return
    }
    // Stays true until the send callback runs, which keeps press() from starting a new recording
    // meanwhile.
    sending.value = true
    Intercom.send(context, to, file, duration) { results ->
        sending.value = false
        // A peer counts as reached only if its key maps to true. A missing key or false both list
        // it as unreachable.
        val missing = to.filter { results[it.key] != true }
        toast(
            context,
            if (missing.isEmpty()) {
                context.getString(R.string.toolbar_sent_to, to.joinToString(", ") { it.name })
            } else {
                context.getString(R.string.toolbar_could_not_reach, missing.joinToString(", ") { it.name })
            },
        )
    }
}
