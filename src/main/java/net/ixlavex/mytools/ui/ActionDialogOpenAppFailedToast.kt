/*
 * Shows a toast saying the named app could not be opened, built from the logs_open_app_failed
 * string.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.R

internal class ActionDialogOpenAppFailedToast(
    private val ctx: Context,
    private val app: String
) : () -> Unit {
    override fun invoke() {
        actionDialogToast(
            ctx,
            ctx.getString(R.string.logs_open_app_failed, app)
        )
    }
}
