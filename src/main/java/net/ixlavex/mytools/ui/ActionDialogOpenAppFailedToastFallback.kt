/*
 * Toasts the localized open-failed message with the given app name when invoked.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.R

internal class ActionDialogOpenAppFailedToastFallback(
    private val ctx: Context,
    private val app: String
) : () -> Unit {
    override fun invoke() {
        // Same message as ActionDialogOpenAppFailedToast.
        actionDialogToast(ctx, ctx.getString(R.string.logs_open_app_failed, app))
    }
}
