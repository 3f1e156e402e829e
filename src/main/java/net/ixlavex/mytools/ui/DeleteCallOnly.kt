/*
 * Removes only the call's record through the given dao and does not touch its audio file.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.LogDao

// 删除通话（仅记录）
internal class DeleteCallOnly(private val c: CallEntry) : (LogDao) -> Unit {
    override fun invoke(dao: LogDao) { dao.deleteCall(c.id) }
}
