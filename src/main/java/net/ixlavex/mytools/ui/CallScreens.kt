/*
 * Shows the app's logged calls with inline playback and delete dialogs, plus a settings form for
 * call recording, all in Compose. CallsScreen collects the call list from Logger.dao as state and
 * builds the rows through CallListBuilder, with CallItemContent drawing one row. The screen shares
 * three pieces of state: one Playback, the selected entry and a pending delete, which pairs an
 * entry with whether its file goes too. A non-null selection opens an action dialog, and a
 * non-null pending delete opens a confirmation dialog. CallSettingsContent copies three Prefs
 * values into local state and writes every change straight back to Prefs.
 */
package net.ixlavex.mytools.ui

import android.media.MediaRecorder
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs

/**
 * Each Triple holds a MediaRecorder audio source constant, its label string and its hint string.
 * The list order is the order of the radio rows in CallSettingsContent, and only the first element
 * is stored in Prefs.audioSource.
 */
private val audioSources = listOf(
    Triple(MediaRecorder.AudioSource.VOICE_RECOGNITION, R.string.calls_source_recognition, R.string.calls_source_recognition_hint),
    Triple(MediaRecorder.AudioSource.VOICE_COMMUNICATION, R.string.calls_source_communication, R.string.calls_source_communication_hint),
    Triple(MediaRecorder.AudioSource.VOICE_CALL, R.string.calls_source_call, R.string.calls_source_call_hint),
    Triple(MediaRecorder.AudioSource.MIC, R.string.calls_source_mic, R.string.calls_source_mic_hint)
)

/**
 * Matches the direction string exactly and case-sensitively. Missed, Rejected and Blocked share
 * one colour, and any other string falls back to grey.
 */
internal fun directionColor(dir: String): Color = when (dir) {
    "Outgoing" -> Color(0xFF3E5C99)   // 呼出
    "Incoming" -> Color(0xFF3F7A63)   // 呼入
    "Missed", "Rejected", "Blocked" -> Color(0xFF9A4A4A)  // 未接/拒接/被拦截
    else -> Color(0xFF6B7280)
}

/**
 * Returns null for an unknown direction, so the row draws no pill and no trailing spacer instead
 * of drawing an empty pill.
 */
internal fun directionName(dir: String): Int? = when (dir) {
    "Outgoing" -> R.string.calls_direction_outgoing
    "Incoming" -> R.string.calls_direction_incoming
    "Missed" -> R.string.calls_direction_missed
    "Rejected" -> R.string.calls_direction_rejected
    "Blocked" -> R.string.calls_direction_blocked
    else -> null
}

/**
 * Turns milliseconds into minutes:seconds with unbounded minutes, dropping partial seconds by
 * integer division. For example, 125400 gives 125400/60000 = 2 and (125400/1000)%60 = 125%60 = 5,
 * so the result is "2:05".
 */
private fun clock(ms: Int): String = "%d:%02d".format(ms / 60000, (ms / 1000) % 60)

/** When the call took place, as a short local date and time. */
internal val CallEntry.time: String
    get() = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ts))

/** 播放控制：起点/终点时间 + 可拖动进度条（松手才跳转）+ 音量增益（0~20 dB）。 */
@Composable
internal fun PlayerControls(playback: Playback) {
    // Holds the thumb value while the user drags; null means the slider follows playback.position.
    // Because of this, the position updates that arrive every tick don't pull the thumb back
    // mid-drag, and seek runs once, on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(clock(playback.position), style = MaterialTheme.typography.labelSmall)
            // maxOf(1, duration) keeps the range non-empty while duration is 0, so the slider then
            // spans 0f..1f instead of an empty range.
            Slider(
                value = dragging ?: playback.position.toFloat(),
                onValueChange = { dragging = it },
                onValueChangeFinished = {
                    dragging?.let { playback.seek(it.toInt()) }
                    dragging = null
                },
                valueRange = 0f..maxOf(1, playback.duration).toFloat(),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            Text(clock(playback.duration), style = MaterialTheme.typography.labelSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label rounds the gain, so 12.6 dB shows as 13.
            Text(stringResource(R.string.calls_gain, playback.gainDb.roundToInt()),
                style = MaterialTheme.typography.labelSmall)
            // setGain runs on every movement, but saveGain runs only when the gesture ends, so the
            // gain is saved once per drag.
            Slider(
                value = playback.gainDb,
                onValueChange = { playback.setGain(it) },
                onValueChangeFinished = { playback.saveGain() },
                valueRange = 0f..20f,
                modifier = Modifier.weight(1f).padding(start = 8.dp))
        }
    }
}

/** One row of the calls list: name or number, time, duration, direction, play/stop and controls. */
internal class CallItemContent(
    private val list: List<CallEntry>,
    private val playback: Playback,
    private val selected: MutableState<CallEntry?>
) {
    /**
     * idx must be a valid index into list. No bounds check is done here.
     */
    @Composable
    operator fun invoke(idx: Int) {
        val c = list[idx]
        // Only the row whose id equals playback.id shows the player controls. Since Playback holds
        // a single id, at most one row is expanded.
        val isPlaying = playback.id == c.id
        // Joins the short date-time and the formatted duration with two spaces, then appends the
        // has-file marker only when a recording path exists.
        val body = buildString {
            append("${c.time}  ${stringResource(R.string.calls_duration_fmt, c.durationSec)}")
            if (c.audioPath != null) append("  · ${stringResource(R.string.calls_has_file)}")
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .clip(MaterialTheme.shapes.medium).clickable(onClick = SelectCallAction(selected, c)),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 联系人昵称优先，其下是号码
                    Column(Modifier.weight(1f)) {
                        // A non-empty name is shown bold with the number beneath it. A null or
                        // empty name leaves the number alone in bold.
                        if (!c.name.isNullOrEmpty()) {
                            Text(c.name, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Text(c.number, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        } else {
                            Text(c.number, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        Text(body, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline)
                    }
                    // 方向胶囊（按方向着色）+ 播放按钮
                    directionName(c.direction)?.let { nameRes ->
                        Text(stringResource(nameRes), fontSize = 11.sp, color = Color.White,
                            modifier = Modifier.clip(CircleShape)
                                .background(directionColor(c.direction))
                                .padding(horizontal = 6.dp, vertical = 1.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // Uses the same audioPath test as the has-file marker, so a play button
                    // appears only on rows whose body shows that marker.
                    if (c.audioPath != null) {
                        Button(onClick = TogglePlaybackAction(playback, c)) {
                            with(PlayStopLabel(playback, c)) { invoke() }
                        }
                    }
                }
                // 播放中：进度条 + 音量
                if (isPlaying) {
                    Spacer(Modifier.height(6.dp))
                    PlayerControls(playback)
                }
            }
        }
    }
}

/**
 * Screen state lives here and is handed to the rows and dialogs. selected drives the action
 * dialog, confirmDelete drives the confirmation dialog, and playback is created once per
 * composition and passed to every row.
 */
@Composable
fun CallsScreen(onBack: () -> Unit, onSettings: () -> Unit) {
    // 观察本应用数据库中的通话记录
    val calls = remember { Logger.dao.calls() }.collectAsState(initial = emptyList())
    // Set through the row's SelectCallAction and cleared through ClearSelection. While it is
    // non-null, the action dialog below is shown.
    val selected = remember { mutableStateOf<CallEntry?>(null) }
    // The Boolean is true when the recording file is deleted too. On confirm, a row that is
    // currently playing is stopped first. Then the file is removed if requested, and the database
    // row is deleted through Logger.async rather than in the click handler.
    val confirmDelete = remember { mutableStateOf<Pair<CallEntry, Boolean>?>(null) }

    // ---- 播放器 ----
    val playback = remember { Playback() }
    // Keyed on Unit, so this effect is set up once and its dispose result runs only when
    // CallsScreen leaves composition.
    DisposableEffect(Unit) { StopPlaybackOnDispose(playback) }
    // Restarts whenever playback.id changes: the previous loop is cancelled and a new one polls
    // tick every 200 ms. The loop ends once id becomes null.
    LaunchedEffect(playback.id) {
        while (playback.id != null) { playback.tick(); delay(200) }
    }

    Scaffold(
        topBar = {
            Column {
                GradientTopBar(stringResource(R.string.calls_title), onBack, actions = {
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.calls_settings_cd)) }
                })
                CallAccessCards(Modifier.padding(16.dp))
            }
        }
    ) { pad ->
        if (calls.value.isEmpty()) {
            // collectAsState starts from emptyList, so this text also appears before the first
            // database emission arrives.
            EmptyText(stringResource(R.string.calls_none), Modifier.padding(pad))
        } else {
            // The list content comes from CallListBuilder, which receives the state object itself
            // rather than its current value, along with the shared playback and selection.
            LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
                content = CallListBuilder(calls, playback, selected))
        }
    }

    // 处理（短按）弹窗：删除通话记录 / 删除通话录音
    selected.value?.let { c ->
        AlertDialog(
            onDismissRequest = ClearSelection(selected),
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = ClearSelection(selected)) { Text(stringResource(R.string.calls_close)) }
            },
            title = { Text(c.name.ifEmpty { c.number }) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Deleting the log entry while keeping its recording is offered for every
                    // call, and its label is drawn in red.
                    TextButton(
                        onClick = RequestDeleteKeepFile(c, confirmDelete, selected),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.calls_delete_keep_file), color = Color.Red) }
                    // Deleting together with the file is offered only when the entry has a
                    // recording path.
                    if (c.audioPath != null) {
                        TextButton(onClick = RequestDelete(c, confirmDelete, selected),
                            modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.calls_delete_with_file))
                        }
                    }
                }
            }
        )
    }

    // 删除确认
    confirmDelete.value?.let { (c, withFile) ->
        AlertDialog(
            onDismissRequest = CancelDeleteAction(confirmDelete),
            confirmButton = {
                TextButton(onClick = ConfirmDeleteAction(withFile, playback, c, confirmDelete)) {
                    // Confirming hands withFile, the shared playback and the entry to
                    // ConfirmDeleteAction. Dismissing or cancelling goes through
                    // CancelDeleteAction with the same pending state.
                    Text(stringResource(R.string.calls_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = CancelDeleteAction(confirmDelete)) { Text(stringResource(R.string.calls_cancel)) }
            },
            title = { Text(stringResource(R.string.calls_delete_title)) },
            text = {
                Text(stringResource(
                    if (withFile) R.string.calls_delete_body_with_file else R.string.calls_delete_body_keep_file,
                    c.name.ifEmpty { c.number }))
            }
        )
    }
}

/**
 * Wraps the settings form in a scaffold with a back bar. The outer column scrolls, so the form
 * itself does not need its own scrolling.
 */
@Composable
fun CallSettingsScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = { GradientTopBar(stringResource(R.string.calls_settings_title), onBack) }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            CallSettingsContent()
        }
    }
}

@Composable
fun CallSettingsContent() {
    // The three values are read from Prefs only when first composed, so a Prefs change made
    // elsewhere is not shown until this content is composed again. Each control below updates both
    // the local state and Prefs in the same handler.
    var recording by remember { mutableStateOf(Prefs.callRecording) }
    var source by remember { mutableStateOf(Prefs.audioSource) }
    var forceComm by remember { mutableStateOf(Prefs.forceCommMode) }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.calls_record_auto), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.calls_record_auto_hint), style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = recording, onCheckedChange = { recording = it; Prefs.callRecording = it })
        }
        HorizontalDivider(Modifier.padding(vertical = 12.dp))

        Text(stringResource(R.string.calls_audio_source), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.calls_audio_source_hint), style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 4.dp))
        // Tapping anywhere on the row and tapping the radio button both write the same source
        // constant to the local state and to Prefs.
        audioSources.forEach { (value, name, hint) ->
            Row(
                Modifier.fillMaxWidth().clickable { source = value; Prefs.audioSource = value },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exactly one radio button is selected when Prefs.audioSource equals one of the
                // four constants. If it holds any other value, no radio button is selected.
                RadioButton(selected = source == value, onClick = { source = value; Prefs.audioSource = value })
                Column {
                    Text(stringResource(name))
                    Text(stringResource(hint), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.calls_force_comm), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.calls_force_comm_hint), style = MaterialTheme.typography.bodySmall)
            }
            // Same pattern as the recording switch: local state and Prefs.forceCommMode change
            // together on each toggle.
            Switch(checked = forceComm, onCheckedChange = { forceComm = it; Prefs.forceCommMode = it })
        }

        // A fixed notice shown below all the controls. It is not tied to any setting.
        Text(
            stringResource(R.string.calls_legal),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 16.dp)
        )
    }
}
