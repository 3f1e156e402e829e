/*
 * Disables every type in NotifType.all for this notification through actionDialogDisable, handing
 * onDismiss along.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotifType
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDisableAll(
    private val n: NotificationEntry,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        actionDialogDisable(n, onDismiss, NotifType.all)
    }
}
