package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.sync.Board

class DismissPackageAction(
    private val entry: NotificationEntry,
    private val onDismiss: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        // A null title matches every notification of the package
        Board.dismissMatching(entry.pkg, null)
        // onDismiss runs however many notifications matched.
        onDismiss()
    }
}
