/*
 * Asks NotificationLogService to open the logged notification identified by n.fp; a false result
 * shows the open-failed toast.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.service.NotificationLogService

internal class ActionDialogOpenLog(
    private val ctx: Context,
    private val n: NotificationEntry,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!NotificationLogService.open(ctx, n.fp)) {
            actionDialogToast(ctx, ctx.getString(R.string.logs_open_failed))
        }
        // Dismisses regardless of the result, after any toast has been shown.
        onDismiss()
    }
}
