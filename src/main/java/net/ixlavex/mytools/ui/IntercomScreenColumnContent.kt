/*
 * Renders the intercom controls inside a caller's column, choosing among record, review and
 * nothing from the current Phase, then always adding two auto-delete toggles and an optional
 * status line. All state is hoisted into the parameters. The composable only reads it to pick
 * labels, weights and enabled flags, and passes the same holders to handler factories such as
 * recordClick, pushToTalkPress and sendReviewClick, which receive phaseState and the other holders
 * they may change. Because every branch reads the holders directly, a change made by a handler
 * recomposes this content into the matching branch.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.intercom.IntercomCrypto
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer
import java.io.File

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. The ColumnScope receiver means this can only be
 * called from inside a Column's content.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.IntercomScreenColumnContent(
    phaseState: MutableState<Phase>,
    peersState: State<List<Peer>>,
    selectedState: State<Set<String>>,
    sendingState: MutableState<Boolean>,
    elapsedState: MutableIntState,
    pushToTalkState: MutableState<Boolean>,
    ctx: Context,
    recorderState: MutableState<Mp3Recorder?>,
    fileState: MutableState<File?>,
    statusState: MutableState<String?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    pttPermission: ManagedActivityResultLauncher<String, Boolean>,
    nowPlayingState: State<String?>,
    autoDeleteSentState: MutableState<Boolean>,
    autoDeleteReceivedState: MutableState<Boolean>,
) {
    // --- recording / review controls ---------------------------------------
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Idle and Recording share one branch, and Review gets its own. Any other Phase value adds
        // nothing here, but the toggles and status below are still drawn.
        when (phaseState.value) {
            Phase.Idle, Phase.Recording -> {
                val peers = peersState.value
                // Counts over the listed peers rather than taking the selection's size, so ticked
                // keys or addresses of peers that are no longer listed don't count.
                val tickedCount = peers.count { it.key in selectedState.value || addressOf(it) in selectedState.value }
                // Recording is computed once here and reused for the label, the font weight, the
                // stop/record choice and the push-to-talk active flag.
                val recording = phaseState.value == Phase.Recording
                // This gate covers both ways of starting a recording. For example, two listed
                // peers with one ticked, crypto configured and no send in flight give true, while
                // the same case with sendingState true gives false.
                val canSend = tickedCount > 0 && IntercomCrypto.configured && !sendingState.value
                // The recording check comes first, so progress is shown even if every peer is
                // unticked mid-recording. Only when not recording does a zero count show the tick
                // hint.
                val recLabel = if (recording) {
                    // Elapsed time and MAX_MESSAGE_MS both go through seconds(), so
                    // elapsedState must hold the same unit as that limit.
                    stringResource(
                        R.string.intercom_recording_progress,
                        seconds(elapsedState.intValue.toLong()),
                        seconds(MAX_MESSAGE_MS.toLong()),
                    )
                } else if (tickedCount == 0) {
                    // This case is reached with tickedCount 0, which also makes canSend false, so
                    // both start buttons are disabled alongside this hint.
                    stringResource(R.string.intercom_tick_to_send)
                } else {
                    // The count is passed twice, once to choose the plural form and once as the
                    // format argument; with three ticked peers the quantity-3 form is used with 3
                    // filled in.
                    pluralStringResource(R.plurals.intercom_send_to_devices, tickedCount, tickedCount)
                }
                // Bold marks the progress label only, so the idle hints stay in normal weight.
                Text(recLabel, fontWeight = if (recording) FontWeight.Bold else FontWeight.Normal)
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // During a push-to-talk recording the stop button is not offered.
                    // The record button shows instead but stays disabled (the phase is not Idle), so
                    // releasing push-to-talk is the only way to end that recording.
                    if (recording && !pushToTalkState.value) {
                        // The handler is rebuilt on each recomposition rather than remembered, so
                        // it always wraps the holders passed in this call.
                        Button(
                            onClick = stopRecordingClick(
                                ctx = ctx,
                                recorderState = recorderState,
                                elapsedState = elapsedState,
                                fileState = fileState,
                                phaseState = phaseState,
                                statusState = statusState,
                            ),
                        ) { Text(stringResource(R.string.intercom_stop_button)) }
                    } else {
                        // The button is enabled only in Idle with canSend, so it is disabled
                        // throughout any recording, including a push-to-talk one.
                        Button(
                            onClick = recordClick(
                                ctx = ctx,
                                micPermission = micPermission,
                                recorderState = recorderState,
                                fileState = fileState,
                                elapsedState = elapsedState,
                                statusState = statusState,
                                phaseState = phaseState,
                            ),
                            enabled = phaseState.value == Phase.Idle && canSend,
                        ) { Text(stringResource(R.string.intercom_record_button)) }
                    }
                    // Unlike the record button, this stays enabled while pushToTalkState is set
                    // even though the phase is no longer Idle, but it still needs canSend. Both
                    // press and release get the peer list, selection and sending flag, so the
                    // push-to-talk path works out its recipients itself.
                    PushToTalkButton(
                        enabled = (
                            phaseState.value == Phase.Idle ||
                                pushToTalkState.value
                            ) &&
                            canSend,
                        active = pushToTalkState.value && recording,
                        onPress = pushToTalkPress(
                            ctx = ctx,
                            pttPermission = pttPermission,
                            phaseState = phaseState,
                            sendingState = sendingState,
                            peersState = peersState,
                            selectedState = selectedState,
                            statusState = statusState,
                            pushToTalkState = pushToTalkState,
                            recorderState = recorderState,
                            fileState = fileState,
                            elapsedState = elapsedState,
                        ),
                        onRelease = pushToTalkRelease(
                            ctx = ctx,
                            recorderState = recorderState,
                            pushToTalkState = pushToTalkState,
                            phaseState = phaseState,
                            elapsedState = elapsedState,
                            fileState = fileState,
                            statusState = statusState,
                            peersState = peersState,
                            selectedState = selectedState,
                            sendingState = sendingState,
                        ),
                        modifier = Modifier.fillMaxWidth().height(96.dp).padding(top = 12.dp),
                    )
                }
            }
            // The duration shown uses the same elapsedState and seconds() conversion as the
            // recording progress label.
            Phase.Review -> {
                Text(
                    text = stringResource(
                        R.string.intercom_message_ready,
                        seconds(elapsedState.intValue.toLong()),
                    ),
                    fontWeight = FontWeight.Bold,
                )
                FlowRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The null check comes first so that a missing file is never treated as
                    // playing. Without it, a null file and a null nowPlaying path would compare
                    // equal.
                    val playing = fileState.value != null &&
                        nowPlayingState.value == fileState.value?.absolutePath
                    // The factory receives the playing flag computed just above, so the button's
                    // action and its listen/stop label come from the same comparison.
                    OutlinedButton(
                        onClick = playClick(
                            ctx = ctx,
                            fileState = fileState,
                            playing = playing,
                        ),
                    ) { Text(stringResource(if (playing) R.string.intercom_listen_stop else R.string.intercom_listen)) }
                    // Sending disables this button and swaps its label until sendingState is
                    // cleared.
                    Button(
                        onClick = sendReviewClick(
                            fileState = fileState,
                            elapsedState = elapsedState,
                            ctx = ctx,
                            peersState = peersState,
                            selectedState = selectedState,
                            statusState = statusState,
                            sendingState = sendingState,
                            phaseState = phaseState,
                        ),
                        enabled = !sendingState.value,
                    ) { Text(stringResource(
                            if (sendingState.value) R.string.intercom_sending_button
                            else R.string.intercom_send
                        )) }
                    // Discard is also disabled while a send is in progress.
                    OutlinedButton(
                        onClick = remember {
                            // The remember call has no keys, so this handler is built on first
                            // composition and keeps the holders passed then for as long as this
                            // branch stays in composition.
                            clearRecordingClick(
                                fileState = fileState,
                                phaseState = phaseState,
                                statusState = statusState,
                            )
                        },
                        enabled = !sendingState.value,
                    ) { Text(stringResource(R.string.intercom_discard)) }
                }
            }
            else -> {}
        }

        // Auto-delete toggles (always shown).
        FlowRow(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The whole row is clickable through its own toggle factory, separate from the
            // checkbox's change handler, so tapping the label also flips the setting.
            Row(
                modifier = Modifier.clickable(
                    onClick = remember { autoDeleteSentToggle(autoDeleteSentState) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked state reads the holder directly, so a change from either the row or
                // the box is reflected here.
                Checkbox(
                    checked = autoDeleteSentState.value,
                    onCheckedChange = remember { autoDeleteSentChange(autoDeleteSentState) },
                )
                Text(stringResource(R.string.intercom_auto_delete_sent), style = MaterialTheme.typography.bodyMedium)
            }
            // This mirrors the sent row, using the received-side holder and its own pair of toggle
            // and change factories.
            Row(
                modifier = Modifier.clickable(
                    onClick = remember { autoDeleteReceivedToggle(autoDeleteReceivedState) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // As with the sent row, the box and its row each update autoDeleteReceivedState
                // through separate remembered factories.
                Checkbox(
                    checked = autoDeleteReceivedState.value,
                    onCheckedChange = remember { autoDeleteReceivedChange(autoDeleteReceivedState) },
                )
                // Both toggle labels use bodyMedium.
                Text(stringResource(R.string.intercom_auto_delete_received), style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Reading the state once into a local lets the null check smart-cast it for Text, which a
        // read through the holder's value property would not allow.
        val status = statusState.value
        // A null status shows no line at all, rather than an empty one.
        if (status != null) {
            // Status sits below the toggles in the smaller bodySmall style and is shown in every
            // phase.
            Text(status, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}
