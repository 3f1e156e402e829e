/*
 * Wraps pressPushToTalk as a no-argument callback, so a push-to-talk control can take a plain ()
 * -> Unit. It holds the context, the permission launcher and each Compose state the press handler
 * uses. Every invoke passes them on unchanged.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import net.ixlavex.mytools.intercom.Mp3Recorder
import net.ixlavex.mytools.intercom.Peer

internal class PushToTalkPressAction(
    private val ctx: Context,
    private val pttPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val phase: MutableState<Phase>,
    private val sending: MutableState<Boolean>,
    private val peers: State<List<Peer>>,
    private val selected: State<Set<String>>,
    private val status: MutableState<String?>,
    private val pushToTalk: MutableState<Boolean>,
    private val recorder: MutableState<Mp3Recorder?>,
    private val file: MutableState<File?>,
    private val elapsed: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match pressPushToTalk's parameters. sending and pushToTalk are
        // both MutableState<Boolean>, so swapping them would still compile.
        pressPushToTalk(
            ctx, pttPermission, phase, sending, peers, selected, status,
            pushToTalk, recorder, file, elapsed,
        )
    }
}
