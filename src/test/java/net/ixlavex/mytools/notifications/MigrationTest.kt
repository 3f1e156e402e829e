/*
 * Builds a database by hand in the old layout, stamps it version 1, and then reads and writes it
 * through the DAO so that the migrations run on first open. The checks cover what becomes of the
 * old notification row and whether the tables added later accept inserts and queries.
 */
package net.ixlavex.mytools.notifications

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.IntercomMessage
import net.ixlavex.mytools.data.NotificationSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MigrationTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /** Version 1 held what no migration creates: notifications without the 3→4 columns, and sms. */
    @Test
    fun version1DatabaseMigratesTo4() {
        // The databases directory need not exist yet in a fresh test app, so it is created before
        // SQLite opens the file.
        val file = ctx.getDatabasePath("mytools.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`pkg` TEXT NOT NULL, `appName` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, " +
                "`text` TEXT NOT NULL, `ts` INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE `sms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`sender` TEXT NOT NULL, `ts` INTEGER NOT NULL, `body` TEXT NOT NULL)")
            v1.execSQL("INSERT INTO notifications (pkg, appName, type, title, text, ts) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf("com.a", "A", "Message", "t", "x", 5))
            // This sets SQLite's user_version, which is what makes the app treat the file as
            // version 1. Closing it at the end of use lets the app open it afresh.
            v1.version = 1
        }
        addSharedStorage()

        // Rows from before version 4 read as dismissed.
        val old = db { allNotifications() }.single()
        // The old row keeps its package, gets an empty fp and has a dismissedAt of 1, which is
        // non-zero.
        assertEquals(listOf("com.a", "", 1L), listOf(old.pkg, old.fp, old.dismissedAt))
        assertEquals(emptyList<Any>(), db { visibleNotifications() })
        // The tables the migrations add are usable.
        db {
            insertCall(CallEntry(name = "", number = "1", direction = "Incoming", ts = 1, durationSec = 2, audioPath = null))
            insertMessage(IntercomMessage(peerKey = "k", peerName = "P", direction = "in", ts = 1, durationMs = 3, audioPath = "a"))
            upsertSource(NotificationSource(old.id, "d", "D", true, 1))
        }
        // Each of the three lists must hold exactly the one row inserted above.
        assertEquals(listOf(1, 1, 1), db { listOf(allCalls().size, overflowMessages(0).size, allSources().size) })
    }
}
