/*
 * No-argument callback for releasing push-to-talk. It passes the stored context, recorder, phase,
 * timer, file, status, peer selection and sending flag to releasePushToTalk.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer

internal class PushToTalkReleaseAction(
    private val ctx: Context,
    private val recorder: MutableState<Mp3Recorder?>,
    private val pushToTalk: MutableState<Boolean>,
    private val phase: MutableState<Phase>,
    private val elapsed: MutableIntState,
    private val file: MutableState<File?>,
    private val status: MutableState<String?>,
    private val peers: State<List<Peer>>,
    private val selected: State<Set<String>>,
    private val sending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // pushToTalk and sending are both MutableState<Boolean>, so mixing up their order here
        // would still compile but change what the code does.
        releasePushToTalk(
            ctx, recorder, pushToTalk, phase, elapsed, file, status,
            peers, selected, sending,
        )
    }
}
