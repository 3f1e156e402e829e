/*
 * Builds a play/stop toggle for one message by comparing the shared nowPlaying path with the
 * message's audio path, then calling the player.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.State
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.intercom.IntercomPlayer

internal class IntercomMessagePlayAction(
    private val message: IntercomMessage,
    private val ctx: Context,
    private val nowPlaying: State<String?>,
) : () -> Unit {
    // Toggles playback: stops if this message is already playing, otherwise queues it.
    override fun invoke() {
        // Matching is by audio path, so two messages sharing a path count as playing together.
        if (nowPlaying.value == message.audioPath) {
            IntercomPlayer.stop()
        } else {
            IntercomPlayer.enqueue(ctx, message.audioPath)
        }
    }
}
