/*
 * Deletes one message, first its row through LogDao by id and then its audio file at audioPath.
 */
package net.ixlavex.mytools.ui

import java.io.File
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.LogDao

internal class DeleteMessageTask(private val message: IntercomMessage) : (LogDao) -> Unit {
    override fun invoke(logDao: LogDao) {
        logDao.deleteMessage(message.id)
        File(message.audioPath).delete()
    }
}
