/*
 * Callback that opens the launcher intent, passing an ActionDialogOpenAppFailedToast built from
 * ctx and app, then runs onDismiss once openLauncher returns.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.content.Intent

class OpenLauncherAction(
    private val ctx: Context,
    private val launcher: Intent,
    private val onDismiss: () -> Unit,
    private val app: String,
) : () -> Unit {

    override fun invoke() {
        openLauncher(ctx, launcher, ActionDialogOpenAppFailedToast(ctx, app))
        onDismiss()
    }
}
