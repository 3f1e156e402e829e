/*
 * Starts the reply flow for a live action by clearing the reply text and then setting the replying
 * state to a Reply whose sender is an ActionDialogReplyAction bound to this notification and
 * action.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.service.NotificationLogService

internal class ActionDialogReplyStart(
    private val replyText: MutableState<String>,
    private val ctx: Context,
    private val n: NotificationEntry,
    private val action: NotificationLogService.Companion.LiveAction,
    private val replying: MutableState<Reply?>
) : () -> Unit {
    override fun invoke() {
        // Cleared first so text typed for an earlier reply does not carry over into this one.
        actionDialogSetReplyText(replyText, "")
        actionDialogSetReplying(
            replying,
            Reply(
                null,
                ActionDialogReplyAction(ctx, n, action)
            )
        )
    }
}
