/*
 * Queues the message's audio path on IntercomPlayer with the given context, then closes the open
 * message view.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.intercom.IntercomPlayer

internal class PlayMessageAction(
    private val ctx: Context,
    private val message: IntercomMessage,
    private val openMessage: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        IntercomPlayer.enqueue(ctx, message.audioPath)
        openMessage.value = null
    }
}
