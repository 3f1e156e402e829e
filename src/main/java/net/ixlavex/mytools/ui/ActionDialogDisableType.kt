/*
 * Disables only the notification's own type, passed to actionDialogDisable as a one-element list.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDisableType(
    private val n: NotificationEntry,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        actionDialogDisable(n, onDismiss, listOf(n.type))
    }
}
