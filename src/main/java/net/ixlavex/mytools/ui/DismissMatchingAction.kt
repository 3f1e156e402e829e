/*
 * Callback that asks Board to dismiss notifications matching the entry's package and title, then
 * runs the caller's onDismiss.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.sync.Board

class DismissMatchingAction(
    private val entry: NotificationEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        Board.dismissMatching(entry.pkg, entry.title)
        onDismiss()
    }
}
