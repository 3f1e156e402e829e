/*
 * Walks every screen of MainActivity and then every offered language, failing if any screen or
 * text cannot compose or format. s resolves strings through AppLanguage.wrap, so lookups follow
 * the language chosen in the app. tap finds or scrolls to a text and clicks its first match, icon
 * clicks by content description, and back presses the activity's back dispatcher. Each waits for
 * idle, so the next lookup sees the new screen.
 */
package net.ixlavex.mytools.strings

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.ixlavex.mytools.App
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.AppLanguage
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** Every screen composes with its texts and formats, and each language shows on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ResourcesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()
    private fun s(id: Int) = AppLanguage.wrap(ctx).getString(id)

    @Before fun host() {
        // An external storage volume is added because Robolectric has none by default.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    private fun tap(text: String) {
        // The scroll runs only when no node has the text yet, since onFirst fails on a screen with
        // no scrollable node.
        if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        val node = compose.onAllNodesWithText(text).onFirst()
        // performScrollTo throws AssertionError when the node has no scrollable ancestor; that
        // case is ignored and the click goes ahead.
        try { node.performScrollTo() } catch (_: AssertionError) { }
        node.performClick()
        compose.waitForIdle()
    }

    private fun icon(id: Int) {
        compose.onNodeWithContentDescription(s(id)).performClick()
        compose.waitForIdle()
    }

    /**
     * Each press waits for idle, so the previous screen is in place before the next press.
     */
    private fun ActivityScenario<MainActivity>.back(times: Int = 1) = repeat(times) {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun everyScreenShows() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            tap(s(R.string.home_notifications_title)); icon(R.string.logs_settings_cd); app.back(2)
            tap(s(R.string.home_sms_title)); app.back()
            tap(s(R.string.home_calls_title)); icon(R.string.calls_settings_cd); app.back(2)
            tap(s(R.string.home_sync_title)); tap(s(R.string.sync_open_settings))
            tap(s(R.string.sync_scan_qr)); app.back()
            tap("📷 " + s(R.string.bridge_scan_qr)); app.back(3)
            tap(s(R.string.home_intercom_title)); icon(R.string.intercom_settings_cd)
            tap(s(R.string.intercom_scan_qr)); app.back()
            tap("📷 " + s(R.string.bridge_scan_qr)); app.back(3)
            tap(s(R.string.home_locations_title)); icon(R.string.loc_settings_icon); app.back(2)
            tap(s(R.string.home_cast_title)); app.back()
            tap(s(R.string.home_settings_title))
            // Each of these group headers is tapped in turn, so the contents of those groups
            // compose as well.
            for (group in listOf(R.string.home_notifications_title, R.string.home_calls_title, R.string.home_sync_title,
                    R.string.home_intercom_title, R.string.home_locations_title, R.string.settings_group_updates)) tap(s(group))
            app.back()
            tap(s(R.string.home_help_title)); app.back()
            compose.onNodeWithText(s(R.string.home_tagline)).assertExists()
        }
    }

    @Test fun eachLanguageShowsHome() {
        // Read before any language is chosen.
        val english = s(R.string.home_tagline)
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            for ((tag, name) in AppLanguage.choices.drop(1)) {
                tap(s(R.string.home_settings_title))
                tap(s(R.string.language_title))
                tap(name)
                app.back()
                val tagline = s(R.string.home_tagline)
                // The tag is the failure message, naming the language whose tagline matched the
                // first one.
                assertNotEquals(tag, english, tagline)
                compose.onNodeWithText(tagline).assertExists()
            }
        }
    }
}
