/*
 * Asks for confirmation before deleting an app's logged entries by storing a pair in the shared
 * state: a localized message naming the app, and the async delete for this notification.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDeleteAppConfirm(
    private val ctx: Context,
    private val app: String,
    private val n: NotificationEntry,
    private val state: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here; the delete runs only when the stored pair's action is invoked
        // later, for example by ActionDialogConfirmAction.
        actionDialogSetConfirm(
            state,
            ctx.getString(R.string.logs_confirm_delete_all, app) to ActionDialogDeleteAppAsync(n)
        )
    }
}
