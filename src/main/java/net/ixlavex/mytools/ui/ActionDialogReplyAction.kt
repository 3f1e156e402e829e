/*
 * Sends the reply text to the live action at action.index of the notification identified by n.fp,
 * returning the service's Boolean result so the caller can tell whether the reply went through.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.service.NotificationLogService

internal class ActionDialogReplyAction(
    private val ctx: Context,
    private val n: NotificationEntry,
    private val action: NotificationLogService.Companion.LiveAction
) : (String) -> Boolean {
    override fun invoke(text: String): Boolean =
        NotificationLogService.reply(
        ctx,
        n.fp,
        action.index,
        text
    )
}
