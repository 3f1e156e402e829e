/*
 * Passes a job that deletes this app's entries matching the notification's title and text to
 * Logger.async when invoked.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDeleteSameTitleAndTextAsync(
    private val n: NotificationEntry
) : () -> Unit {
    override fun invoke() {
        Logger.async(ActionDialogDeleteSameTitleAndTextDao(n))
    }
}
