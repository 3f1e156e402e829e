/*
 * Replaces the whole send selection with just this message's peer key rather than adding to it,
 * reports that in the status line, then closes the open message view.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.Prefs

internal class ReplyToMessageAction(
    private val message: IntercomMessage,
    private val ctx: Context,
    private val status: MutableState<String?>,
    private val openMessage: MutableState<IntercomMessage?>,
) : () -> Unit {
    override fun invoke() {
        // 이 대화를 보내기 대상으로
        Prefs.setIntercomSelected(setOf(message.peerKey))
        // The status text is the intercom_reply_status string filled with the message's peerName.
        status.value = ctx.getString(R.string.intercom_reply_status, message.peerName)
        openMessage.value = null
    }
}
