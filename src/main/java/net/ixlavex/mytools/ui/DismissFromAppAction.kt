/*
 * Callback that asks Board to dismiss the entry by its id, then runs the caller's onDismiss.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.sync.Board

class DismissFromAppAction(
    private val entry: NotificationEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        Board.dismissFromApp(entry.id)
        onDismiss()
    }
}
