/*
 * Runs against a LogDao: deletes one notification by id, then calls purgeOrphanSources.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.LogDao
import net.ixlavex.mytools.data.NotificationEntry

class DeleteEntryQuery(private val entry: NotificationEntry) : (LogDao) -> Unit {

    override fun invoke(dao: LogDao) {
        dao.deleteNotification(entry.id)
        // Comes after the delete, so sources left without notifications by that delete are
        // included.
        dao.purgeOrphanSources()
    }
}
