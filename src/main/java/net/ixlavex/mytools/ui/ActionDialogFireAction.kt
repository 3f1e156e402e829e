/*
 * Triggers one of the notification's live actions through NotificationLogService, chosen by the
 * entry's fp and the action's index.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.service.NotificationLogService

internal class ActionDialogFireAction(
    private val ctx: Context,
    private val n: NotificationEntry,
    private val action: NotificationLogService.Companion.LiveAction,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // A false result from fireAction shows the action-failed toast; the dialog is dismissed
        // after this check either way.
        if (!NotificationLogService.fireAction(
                ctx,
                n.fp,
                action.index
            )
        ) {
            actionDialogToast(ctx, ctx.getString(R.string.logs_action_failed))
        }
        onDismiss()
    }
}
