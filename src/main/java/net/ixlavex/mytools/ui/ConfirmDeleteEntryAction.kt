package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

class ConfirmDeleteEntryAction(
    private val ctx: Context,
    private val app: String,
    private val entry: NotificationEntry,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {

    override fun invoke() {
        // Only stores the prompt text and delete action; nothing is deleted until the stored
        // action runs.
        confirm.value =
            ctx.getString(R.string.logs_confirm_delete_one, app) to DeleteEntryAction(entry)
    }
}
