/*
 * Asks for confirmation before deleting an app's entries that share this notification's title, by
 * storing a localized message and the async delete in the shared state.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDeleteSameTitleConfirm(
    private val ctx: Context,
    private val app: String,
    private val n: NotificationEntry,
    private val state: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        actionDialogSetConfirm(
            state,
            ctx.getString(
                R.string.logs_confirm_delete_same_title,
                app,
                n.title
            ) to ActionDialogDeleteSameTitleAsync(n)
        )
    }
}
