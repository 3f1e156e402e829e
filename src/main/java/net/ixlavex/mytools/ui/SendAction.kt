/*
 * Send button handler. If a recorded file exists, it stops any playback and passes the file, its
 * elapsed time and the peer selection to sendRecording. If there is no file, it does nothing.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import net.ixlavex.mytools.intercom.IntercomPlayer
import net.ixlavex.mytools.intercom.Peer

internal class SendAction(
    private val file: MutableState<File?>,
    private val elapsed: MutableIntState,
    private val ctx: Context,
    private val peers: State<List<Peer>>,
    private val selected: State<Set<String>>,
    private val status: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val phase: MutableState<Phase>,
) : () -> Unit {
    override fun invoke() {
        file.value?.let {
            IntercomPlayer.stop()
            // elapsed.intValue is read once here, so sendRecording gets the value as it is now,
            // not live state.
            sendRecording(ctx, peers, selected, status, sending, file, phase, it, elapsed.intValue)
        }
    }
}
