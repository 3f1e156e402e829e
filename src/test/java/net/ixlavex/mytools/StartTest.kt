package net.ixlavex.mytools

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun host() {
        // A device has shared storage (Environment.isExternalStorageManager reads its first folder).
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @Test fun startShowsHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(ctx.getString(R.string.home_tagline)).assertExists()
        }
    }

    @Test fun openExtraLandsOnNotifications() {
        val intent = Intent(ctx, MainActivity::class.java).putExtra("open", "notifications")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText(ctx.getString(R.string.logs_notifications_title)).assertExists()
        }
        // A later start from the launcher, in the same process, lands on Home.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(ctx.getString(R.string.home_tagline)).assertExists()
        }
    }
}
