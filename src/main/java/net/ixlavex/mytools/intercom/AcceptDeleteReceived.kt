package net.ixlavex.mytools.intercom

import java.io.File

import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs

/** Deletes a received message row and its file when auto-delete of received messages is on. */
class AcceptDeleteReceived(
    private val rowId: Long,
    private val file: File
) : () -> Unit {
    override fun invoke() {
        // When the preference is off, both the row and the file are kept.
        if (Prefs.intercomAutoDeleteReceived) {
            Logger.dao.deleteMessage(rowId)
            file.delete()
        }
    }
}
