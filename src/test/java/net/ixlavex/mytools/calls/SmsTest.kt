/*
 * Drives the SMS screen of MainActivity under Robolectric against a fake SMS content provider, and
 * checks receiving, importing and the access card. PhoneSms stands in for the phone's store: its
 * query either throws or blocks on a shared latch, so a test can watch an import while it is still
 * running and then release it. Each test resets that shared state in host before launching the
 * activity and reaches the screen through openSms. It then polls the UI with shows and
 * importEnabled inside waitUntil. Incoming messages are simulated by broadcasting hand-built PDUs.
 */
package net.ixlavex.mytools.calls

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The phone's SMS store as the test fills it; a query waits until [open] lets it through, or is [refused]. */
class PhoneSms : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection, selection and sort it is given and answers with the same single row
     * from +100. The refusal is checked before the latch, so a refused query fails at once instead
     * of waiting.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        if (refused) throw SecurityException("no SMS access")
        // await blocks the thread that called query until a test counts the latch down.
        open.await()
        return MatrixCursor(arrayOf("address", "date", "body")).apply { addRow(arrayOf("+100", 5L, "hello")) }
    }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    /**
     * Companion state is shared by every instance and every test, which is why host resets both
     * fields before each test.
     */
    companion object { var open = CountDownLatch(1); var refused = false }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SmsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun host() {
        // A device with shared storage (Environment.isExternalStorageManager reads its first folder).
        ShadowEnvironment.addExternalDir("sdcard")
        // A CountDownLatch cannot be closed again once it has been counted down, so each test gets
        // a new one. Without this, a latch released in an earlier test would let queries through
        // at once.
        PhoneSms.open = CountDownLatch(1)
        PhoneSms.refused = false
        // Registers PhoneSms under the sms authority, the one the platform's SMS content URI uses,
        // so the app's queries reach this fake.
        Robolectric.setupContentProvider(PhoneSms::class.java, "sms")
    }

    private fun str(id: Int) = ctx.getString(id)

    /**
     * Reads the semantics tree without asserting, so it can be polled inside waitUntil; several
     * matching nodes still count as shown.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openSms() {
        // The SMS card may lie below the first screen of the home list, so the scrollable
        // container is scrolled to it before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(str(R.string.home_sms_subtitle)))
        compose.onNodeWithText(str(R.string.home_sms_subtitle)).performClick()
    }

    /**
     * True only while a node with the import label is enabled; importing disables the button, so
     * this tells when an import has finished.
     */
    private fun importEnabled() =
        compose.onAllNodes(hasText(str(R.string.home_sms_import)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** A GSM SMS-DELIVER from +100 whose text is UCS-2. */
    private fun pdu(text: String) = text.toByteArray(Charsets.UTF_16BE).let {
        // The text follows the header, and the header's last byte is the text's length in bytes,
        // twice the character count in UTF-16BE: "Meet me at the " has 15 characters, so that byte
        // is 30.
        byteArrayOf(0, 4, 3, 0x91.toByte(), 0x01, 0xF0.toByte(), 0, 8, 0x62, 0x21, 0x61, 0x71, 0, 0, 0, it.size.toByte()) + it
    }

    @Test fun anArrivingTwoPartSmsIsLoggedAsOneMessage() {
        // Two PDUs in one broadcast are the two parts of one message. The array is cast to
        // Serializable so that putExtra(String, Serializable) is chosen. The broadcast is sent
        // before the activity starts.
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(pdu("Meet me at the "), pdu("station at six.")) as Serializable))
        ActivityScenario.launch(MainActivity::class.java).use {
            openSms()
            compose.waitUntil(5000) { shows("Meet me at the station at six.") }
            compose.onNodeWithText("+100").assertExists()
        }
        // Both parts must end up as a single stored message, not two.
        assertEquals(1, dbIo { allSms() }.size)
    }

    @Test fun importEndsWhenTheProviderRefuses() {
        PhoneSms.refused = true
        ActivityScenario.launch(MainActivity::class.java).use {
            openSms()
            compose.onNodeWithText(str(R.string.home_sms_import)).performClick()
            // The latch is never counted down in this test, so the button can only come back
            // enabled if the import ended on the SecurityException instead of hanging.
            compose.waitUntil(5000) { importEnabled() }
        }
    }

    @Test fun importFillsTheListAndTheAccessCardGoesOnceGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            openSms()
            compose.onNodeWithText(str(R.string.home_sms_empty)).assertExists()
            compose.onNodeWithText(str(R.string.access_sms_title)).assertExists()

            compose.onNodeWithText(str(R.string.home_sms_import)).performClick()
            // The query is still blocked on the latch here, so the import is running and its
            // button must be disabled.
            compose.onNodeWithText(str(R.string.home_sms_import)).assertIsNotEnabled()
            PhoneSms.open.countDown()
            compose.waitUntil(5000) { shows("hello") }
            compose.onNodeWithText("+100").assertExists()
            compose.waitUntil(5000) { importEnabled() }

            // Access given in Settings: the card is gone when the app comes back.
            shadowOf(ctx).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
            // Moving a resumed activity back to STARTED pauses it, and RESUMED then resumes it, as
            // when returning from Settings. The card has to react to the newly granted permissions
            // on that resume.
            app.moveToState(Lifecycle.State.STARTED)
            app.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(5000) { !shows(str(R.string.access_sms_title)) }
        }
    }
}
