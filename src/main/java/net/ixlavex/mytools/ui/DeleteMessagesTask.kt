/*
 * Deletes every message that messagesWith returns for a direction and key, removing each row by id
 * and then its audio file.
 */
package net.ixlavex.mytools.ui

import java.io.File
import net.ixlavex.mytools.data.LogDao

internal class DeleteMessagesTask(
    private val direction: String,
    private val key: String,
) : (LogDao) -> Unit {
    override fun invoke(logDao: LogDao) {
        logDao.messagesWith(direction, key).forEach {
            logDao.deleteMessage(it.id)
            File(it.audioPath).delete()
        }
    }
}
