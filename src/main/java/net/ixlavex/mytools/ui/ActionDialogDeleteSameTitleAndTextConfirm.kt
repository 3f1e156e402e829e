/*
 * Asks for confirmation before deleting an app's entries that share this notification's title and
 * text, by storing a message and the async delete in the confirm state.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDeleteSameTitleAndTextConfirm(
    private val ctx: Context,
    private val app: String,
    private val n: NotificationEntry,
    private val confirm: MutableState<Pair<String, () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        actionDialogSetConfirm(
            confirm,
            ctx.getString(
                R.string.logs_confirm_delete_same_message,
                app,
                n.title
            ) to ActionDialogDeleteSameTitleAndTextAsync(n)
        )
    }
}
