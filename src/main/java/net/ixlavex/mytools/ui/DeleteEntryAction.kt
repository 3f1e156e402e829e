/*
 * No-argument callback that passes a DeleteEntryQuery for its entry to Logger.async rather than
 * calling the DAO itself.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.NotificationEntry

class DeleteEntryAction(private val entry: NotificationEntry) : () -> Unit {

    override fun invoke() {
        Logger.async(DeleteEntryQuery(entry))
    }
}
