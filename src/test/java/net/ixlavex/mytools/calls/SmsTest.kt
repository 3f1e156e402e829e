package net.ixlavex.mytools.calls

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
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
import java.util.concurrent.CountDownLatch
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.openCast
import net.ixlavex.mytools.openNotifications
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The phone's SMS store as the test fills it; a query waits until [open] lets it through. */
class PhoneSms : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        open.await()
        return MatrixCursor(arrayOf("address", "date", "body")).apply { addRow(arrayOf("+100", 5L, "hello")) }
    }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object { var open = CountDownLatch(1) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SmsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun host() {
        // A device with shared storage (Environment.isExternalStorageManager reads its first folder).
        ShadowEnvironment.addExternalDir("sdcard")
        // The app starts on Home, whatever an earlier test asked MainActivity to open.
        openCast.value = 0
        openNotifications.value = 0
        PhoneSms.open = CountDownLatch(1)
        Robolectric.setupContentProvider(PhoneSms::class.java, "sms")
    }

    private fun str(id: Int) = ctx.getString(id)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun importFillsTheListAndTheAccessCardGoesOnceGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(str(R.string.home_sms_subtitle)))
            compose.onNodeWithText(str(R.string.home_sms_subtitle)).performClick()
            compose.onNodeWithText(str(R.string.home_sms_empty)).assertExists()
            compose.onNodeWithText(str(R.string.access_sms_title)).assertExists()

            compose.onNodeWithText(str(R.string.home_sms_import)).performClick()
            compose.onNodeWithText(str(R.string.home_sms_import)).assertIsNotEnabled()
            PhoneSms.open.countDown()
            compose.waitUntil(5000) { shows("hello") }
            compose.onNodeWithText("+100").assertExists()
            compose.waitUntil(5000) {
                compose.onAllNodes(hasText(str(R.string.home_sms_import)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }

            // Access given in Settings: the card is gone when the app comes back.
            shadowOf(ctx).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
            app.moveToState(Lifecycle.State.STARTED)
            app.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(5000) { !shows(str(R.string.access_sms_title)) }
        }
    }
}
