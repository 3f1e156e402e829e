/*
 * Deletes the entries of the notification's package through the given LogDao, then purges orphan
 * sources through the same DAO.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.LogDao
import net.ixlavex.mytools.data.NotificationEntry

internal class ActionDialogDeleteAppDao(
    private val n: NotificationEntry
) : (LogDao) -> Unit {
    override fun invoke(dao: LogDao) {
        dao.deleteApp(n.pkg)
        dao.purgeOrphanSources()
    }
}
