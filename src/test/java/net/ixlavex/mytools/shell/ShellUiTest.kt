/*
 * Launches MainActivity through the compose rule and drives the home screen, settings and help,
 * checking Prefs values and the intents the screens start. tap scrolls the first scrollable
 * container to the text before clicking, since the target may lie outside the visible part of the
 * list. nextStarted takes the next activity intent that Robolectric recorded for the application.
 */
package net.ixlavex.mytools.shell

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private fun str(id: Int) = rule.activity.getString(id)
    private fun text(s: String) = rule.onNodeWithText(s)

    /** Scrolls the screen's list to the text and taps it. */
    private fun tap(s: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(s))
        text(s).performClick()
    }

    /**
     * Each call consumes the intent it returns, so two calls in a row see two different starts.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity.application).nextStartedActivity

    @Test fun themeMenuStoresTheChoice() {
        // The menu button shows the current theme after a ◐ prefix, so it reads the system label
        // before the choice and the dark label after it.
        text("◐ " + str(R.string.home_theme_system)).performClick()
        text(str(R.string.home_theme_dark)).performClick()
        // Choosing dark stores 2 in Prefs.theme.
        assertEquals(2, Prefs.theme.value)
        text("◐ " + str(R.string.home_theme_dark)).assertExists()
    }

    @Test fun makerSettingsCardHidesWhenDone() {
        tap(str(R.string.access_app_info))
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        // Marking the maker settings done must set the flag and remove the card.
        tap(str(R.string.access_done))
        assertTrue(Prefs.vendorSettingsDone)
        text(str(R.string.access_vendor_title)).assertDoesNotExist()
    }

    @Test fun settingsGroupsOpenAndClose() {
        tap(str(R.string.home_settings_title))
        text(str(R.string.language_title)).assertExists()
        // The general group starts open. Tapping a header toggles its group, so the tap on general
        // closes it and hides the language row.
        text(str(R.string.settings_group_updates)).performClick()
        text(str(R.string.update_auto_title)).assertExists()
        text(str(R.string.settings_group_general)).performClick()
        text(str(R.string.language_title)).assertDoesNotExist()
    }

    @Test fun diagnosticReportIsShared() {
        tap(str(R.string.home_settings_title))
        text(str(R.string.settings_diag_share)).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, which must be a send carrying a
        // non-empty text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
    }

    @Test fun languageChoiceIsSavedAndApplied() {
        tap(str(R.string.home_settings_title))
        text(str(R.string.language_title)).performClick()
        text("Deutsch").performClick()
        assertEquals("de-DE", AppLanguage.tag(rule.activity))
        rule.waitForIdle()
        // wrap returns a context in the chosen language, so the group title is looked up in German
        // rather than through str.
        text(AppLanguage.wrap(rule.activity).getString(R.string.settings_group_general)).assertExists()
    }

    @Test fun helpLinkOpensItsAddress() {
        tap(str(R.string.home_help_title))
        tap(str(R.string.help_lic_link_apache_license_2_0))
        // The link must start a view of exactly the licence address.
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", nextStarted().dataString)
    }
}
