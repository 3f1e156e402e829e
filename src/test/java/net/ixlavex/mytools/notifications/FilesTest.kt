/*
 * Tests SMS import and backup restore through Logger and Restore. TestSmsProvider stands in for
 * the phone's SMS store and serves two fixed rows. The db helper runs a query on Logger's worker
 * after all work queued before it, so an empty db { } waits for the import or restore to finish.
 * Only then is the main looper idled and the results checked.
 */
package net.ixlavex.mytools.notifications

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Restore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's SMS store, as the test fills it. */
class TestSmsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query ignores projection, selection and order and returns the same two rows, so both
     * import rounds see the same messages.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("address", "date", "body")).apply {
            addRow(arrayOf("+100", 5L, "hello"))
            addRow(arrayOf("+200", 6L, "bye"))
        }
    /**
     * Only query is used by these tests; the other operations return null or 0.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class FilesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = addSharedStorage()

    @Test
    fun importSmsAddsOnlyMessagesNotStoredYet() {
        // Registered under the authority "sms", so queries to the SMS store reach this provider.
        Robolectric.setupContentProvider(TestSmsProvider::class.java, "sms")
        var done = 0
        // The import runs twice; the second round must find both messages already stored and add
        // nothing.
        repeat(2) {
            Logger.importSms(ctx) { done++ }
            // An empty db call waits for the queued import work, then the main looper runs
            // whatever was posted to it.
            db { }
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, done)
        // Two rows, not four, ordered newest first: date 6 before date 5.
        assertEquals(listOf("+200" to "bye", "+100" to "hello"), db { allSms() }.map { it.sender to it.body })
        assertTrue(Prefs.smsImported)
    }

    @Test
    fun restoreAddsWhatTheDatabaseLacksAndSkipsTheRest() {
        // Allows the all-files access operation, so the restore can read shared storage.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)
        Logger.notification("com.a", "Message", "one", "tab\there", 1000)
        // The texts hold a tab and a newline, which must come back unchanged in the restored row.
        Logger.notification("com.a", "Message", "two", "line\nbreak", 2000)
        val one = db { allNotifications() }.first { it.title == "one" }
        // Deleting one row leaves one notification to restore, while the other stays stored and
        // counts as skipped.
        db { deleteNotification(one.id) }

        var result: Restore.Result? = null
        Restore.run(ctx, notifications = true, sms = true, calls = true, pairing = true) { result = it }
        db { }
        val r = result!!
        // One notification restored, no SMS or calls, one skipped and no pairing.
        assertEquals(listOf(1, 0, 0, 1, false), listOf(r.notifications, r.sms, r.calls, r.skipped, r.pairing))
        val back = db { allNotifications() }.first { it.title == "one" }
        // The restored row keeps its text and its 1000 timestamp, and its dismissedAt is also
        // 1000.
        assertEquals(listOf("tab\there", 1000L, 1000L), listOf(back.text, back.ts, back.dismissedAt))
    }
}
