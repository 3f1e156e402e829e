/*
 * Starts the launcher intent through openLauncher, giving it a failure toast for the app, then
 * dismisses the dialog.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.content.Intent

internal class ActionDialogOpenLauncher(
    private val ctx: Context,
    private val launcher: Intent,
    private val onDismiss: () -> Unit,
    private val app: String
) : () -> Unit {
    override fun invoke() {
        openLauncher(ctx, launcher, ActionDialogOpenAppFailedToast(ctx, app))
        // Dismissal does not depend on whether the launch worked.
        onDismiss()
    }
}
