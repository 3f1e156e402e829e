/*
 * Exercises the cast screen of MainActivity under Robolectric: reaching it from the home card,
 * switching full screen on and off, storing a picked display mode, and the path from the cast
 * switch through WfdService and a Shizuku permission request to a bound privileged helper. The
 * toolbar is found by the notifications button's content description, so when that node is
 * missing, full screen is on. The tests touch global state in CastFullscreen, Prefs, Privileged
 * and the Shizuku binder, so tidy has to run after each of them.
 */
package net.ixlavex.mytools.cast

import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.ui.CastFullscreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rikka.shizuku.Shizuku
import shizuku.ShizukuHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CastScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()
    private fun text(id: Int) = compose.onNodeWithText(ctx.getString(id))
    private val toolbar get() = compose.onNodeWithContentDescription(ctx.getString(R.string.home_notifications_title))

    @Before fun host() {
        // Maps this process's uid to the app's package, so package lookups made for the calling
        // uid find the app.
        shadowOf(ctx.packageManager).setPackagesForUid(Process.myUid(), ctx.packageName)
    }

    /** Leaves no full screen or Shizuku behind for the next test's activity. */
    @After fun tidy() {
        CastFullscreen.on.value = false
        Shizuku.onBinderReceived(null, ctx.packageName)
    }

    /**
     * The open extra starts the activity on the cast screen instead of home, so the tests below
     * can use its controls at once.
     */
    private fun openCast() = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("open", "cast"))

    @Test fun homeCardOpensCastAndFullscreenHidesTheToolbar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // performScrollToNode needs the container that can scroll to a node, because the cast
            // card may lie beyond the first screen.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(ctx.getString(R.string.home_cast_title)))
            text(R.string.home_cast_title).performClick()
            text(R.string.cast_headline_off).assertIsDisplayed()
            text(R.string.cast_full_screen).performScrollTo().performClick()
            toolbar.assertDoesNotExist()
            assertTrue(CastFullscreen.on.value)
            // A double tap on the video leaves full screen, and one more enters it again.
            text(R.string.cast_off).performTouchInput { doubleClick() }
            toolbar.assertExists()
            text(R.string.cast_off).performTouchInput { doubleClick() }
            toolbar.assertDoesNotExist()
            // A back press in full screen leaves full screen but stays on the cast screen, as the
            // toolbar and the headline then show.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            toolbar.assertExists()
            text(R.string.cast_headline_off).assertIsDisplayed()
        }
    }

    @Test fun thePickerStoresTheOfferedMode() {
        openCast().use {
            text(R.string.cast_resolution_auto).performClick()
            compose.onNodeWithText("1920 × 1080 · 30 fps").performClick()
            // Lets the click's handlers settle, so the preference is read after they have written
            // it.
            compose.waitForIdle()
            assertEquals("0:7", Prefs.wirelessDisplayMode)
        }
    }

    @Test fun theSwitchStartsTheServiceWhichAsksForShizukuAndTheGrantBindsTheHelper() {
        // A fake Shizuku binder that starts without permission and grants it when the app asks.
        ShizukuHost(granted = false, grantWhenAsked = true).attach(ctx.packageName)
        openCast().use {
            compose.waitForIdle()
            // With the binder attached but not granted, Privileged reports NoPermission as soon as
            // the screen is idle.
            assertEquals(Privileged.State.NoPermission, Privileged.state.value)
            compose.onNode(isToggleable()).performClick()
            assertEquals(WfdService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
            // Robolectric only records a started service, so the test creates WfdService itself to
            // let its start-up code run.
            val service = Robolectric.buildService(WfdService::class.java).create()
            // The helper cannot start without permission; Wfd gives up waiting after about 15 s.
            compose.waitUntil(20_000) { Wfd.state.value == Wfd.State.NeedsShizuku }
            text(R.string.cast_shizuku_why_title).assertIsDisplayed()
            // The notification with id 2 must now carry the needs-Shizuku text.
            val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(2)
            assertEquals(ctx.getString(R.string.cast_notif_needs_shizuku), shadowOf(notification).contentText)

            text(R.string.cast_shizuku_ask).performClick()
            compose.waitForIdle()
            // The fake grants on request, after which the helper binds and the state turns Ready.
            compose.waitUntil(5_000) { Privileged.state.value is Privileged.State.Ready }
            assertTrue(Privileged.service is WfdPrivilegedService)
            text(R.string.cast_shizuku_ask).assertDoesNotExist()
            // Turning the switch off and destroying the service must leave the helper NotRunning.
            compose.onNode(isToggleable()).performClick()
            service.destroy()
            assertEquals(Privileged.State.NotRunning, Privileged.state.value)
        }
    }
}
