/*
 * Drives the notification list through MainActivity after rows are written straight to the DAO,
 * then checks what the user sees and what lands back in the database or Prefs. host grants
 * listener, accessibility and all-files access first. row stores an entry with a source whose
 * present flag follows dismissedAt. open launches the list and blocks until the rows are drawn.
 * Rows must be stored before open, since open waits for text that only the rows supply.
 */
package net.ixlavex.mytools.notifications

import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.service.NotificationLogService
import net.ixlavex.mytools.service.ToastLogService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notification screens through MainActivity, with rows inserted through the DAO. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun host() {
        addSharedStorage()
        // The user has given the access that logging asks for, so the list starts at the filters.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            "${ctx.packageName}/${NotificationLogService::class.java.name}")
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${ctx.packageName}/${ToastLogService::class.java.name}")
        // Robolectric's AppOpsManager shadow grants the all-files storage op for this app's uid.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ALLOWED)
    }

    /** Stores an entry that this device shows (or showed, when [dismissedAt] is set). */
    private fun row(app: String, title: String, ts: Long, dismissedAt: Long = 0) = db {
        val id = insertNotification(NotificationEntry(pkg = "com.$app", appName = app, type = "Message",
            title = title, text = "text of $title", ts = ts, fp = title, dismissedAt = dismissedAt))
        // The source is marked present only while the entry is not dismissed, and its device id
        // comes from Prefs.intercomId.
        upsertSource(NotificationSource(id, Prefs.intercomId, "Phone", dismissedAt == 0L, ts))
        id
    }

    /** Opens the list and waits for the rows to arrive from the database. */
    private fun open(test: () -> Unit) = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).putExtra("open", "notifications")).use {
        // Every test stores at least one row from the app named Chat, so that text appearing shows
        // the rows have loaded. Five seconds without it fails the test.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Chat", substring = true).fetchSemanticsNodes().isNotEmpty() }
        test()
    }

    /**
     * Formats the resource with the given arguments and looks for a node whose text matches the
     * result.
     */
    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(ctx.getString(id, *args))

    @Test fun listShowsLiveRowsThenTheDismissedOnes() {
        row("Chat", "Ann", 2000)
        row("Chat", "Bob", 1000, dismissedAt = 1500)
        open {
            compose.onNodeWithText("Ann").assertExists()
            // The divider formats the count of dismissed rows, here the single dismissed entry.
            text(R.string.logs_dismissed_divider, 1).assertExists()
            text(R.string.logs_jump_to_dismissed).assertExists()
            compose.onNodeWithText("Bob").assertExists()
        }
    }

    @Test fun swipingARowDismissesIt() {
        val id = row("Chat", "Ann", 2000)
        open {
            compose.onNodeWithText("Ann").performTouchInput { swipeLeft() }
            // The swipe writes dismissedAt asynchronously, so the database is polled until the
            // value is non-zero. The !! fails the test if the row was deleted instead.
            compose.waitUntil(5000) { db { notification(id) }!!.dismissedAt != 0L }
        }
    }

    @Test fun deleteAsksFirstAndCancelKeepsTheRow() {
        val id = row("Chat", "Ann", 2000)
        open {
            compose.onNodeWithText("Ann").performClick()
            // The first tap on delete only opens a confirmation naming the app, and cancel must
            // leave the row in the database.
            text(R.string.logs_delete).performClick()
            text(R.string.logs_confirm_delete_one, "Chat").assertExists()
            text(R.string.logs_cancel).performClick()
            compose.waitForIdle()
            assertTrue(db { notification(id) } != null)

            text(R.string.logs_delete).performClick()
            // The first tap opens the confirmation again and the second hits its confirm button,
            // which carries the same label, after which the row must disappear.
            text(R.string.logs_delete).performClick()
            compose.waitUntil(5000) { db { notification(id) } == null }
        }
    }

    @Test fun appFilterShowsOnlyThatApp() {
        row("Chat", "Ann", 2000)
        row("Mail", "Invoice", 1000)
        open {
            text(R.string.logs_filter_header_all).performClick()
            // Mail can label more than one node on the screen, so the first match is tapped.
            compose.onAllNodesWithText("Mail").onFirst().performClick()
            compose.onNodeWithText("Invoice").assertExists()
            compose.onNodeWithText("Ann").assertDoesNotExist()
        }
    }

    @Test fun settingsSwitchTheModeAndTheDefaultTypes() {
        row("Chat", "Ann", 2000)
        open {
            compose.onNodeWithContentDescription(ctx.getString(R.string.logs_settings_cd)).performClick()
            text(R.string.logs_switch).performClick()
            // The check follows the tap without waiting, so the switch must update Prefs
            // synchronously.
            assertTrue(Prefs.state.value.excludeSelected)
            text(R.string.logs_types_default_header).performClick()
            text(R.string.logs_none).performClick()
            assertEquals(24, Prefs.state.value.defaultOff.size)
            // Excluded and none selected: an app logs every type.
            text(R.string.logs_apps_header).performScrollTo().performClick()
            compose.waitUntil(5000) { compose.onAllNodesWithText(ctx.getString(R.string.logs_app_summary, 24, 24)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
