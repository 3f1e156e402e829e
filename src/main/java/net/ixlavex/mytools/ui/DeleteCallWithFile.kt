/*
 * Deletes the call's record through the dao, then deletes its audio file through Recorder.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.LogDao

// 删除通话（含文件）
internal class DeleteCallWithFile(private val c: CallEntry) : (LogDao) -> Unit {
    override fun invoke(dao: LogDao) {
        dao.deleteCall(c.id)
        // A null audio path throws here, after the record has already been deleted.
        Recorder.delete(c.audioPath!!)
    }
}
