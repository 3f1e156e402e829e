/*
 * Sends reply text for one entry through Board.relayReply, addressed by the source's deviceId and
 * the entry's fp, and returns its Boolean result; StartReply wraps it in a Reply.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource
import net.ixlavex.mytools.sync.Board

class ReplyRelay(
    private val source: NotificationSource,
    private val entry: NotificationEntry,
) : (String) -> Boolean {

    override fun invoke(text: String): Boolean =
        Board.relayReply(source.deviceId, entry.fp, text)
}
