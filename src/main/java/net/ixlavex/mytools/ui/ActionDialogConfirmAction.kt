/*
 * Runs the action held in the pending pair, then calls onDismiss, in that order.
 */
package net.ixlavex.mytools.ui

internal class ActionDialogConfirmAction(
    private val pending: Pair<String, () -> Unit>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        pending.second()
        onDismiss()
    }
}
