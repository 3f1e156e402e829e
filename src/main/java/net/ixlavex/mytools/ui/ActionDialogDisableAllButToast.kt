/*
 * Works like disabling every type, except that "Toast" is taken out of NotifType.all before the
 * list goes to actionDialogDisable.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotifType
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDisableAllButToast(
    private val n: NotificationEntry,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        actionDialogDisable(n, onDismiss, NotifType.all - "Toast")
    }
}
