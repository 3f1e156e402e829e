/*
 * Begins a reply: clears the shared reply text, then sets replying to a Reply holding the source's
 * deviceName and a ReplyRelay for this entry.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource

class StartReply(
    private val source: NotificationSource,
    private val replyText: MutableState<String>,
    private val entry: NotificationEntry,
    private val replying: MutableState<Reply?>,
) : () -> Unit {

    override fun invoke() {
        // Cleared first so a new reply never starts with text left from an earlier one.
        replyText.value = ""
        replying.value = Reply(source.deviceName, ReplyRelay(source, entry))
    }
}
