package net.ixlavex.mytools

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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

    @Test fun aRecreatedActivityReplaysNoOldRequestAndTakesNewOnes() {
        val open = Intent(ctx, MainActivity::class.java).putExtra("open", "notifications")
        ActivityScenario.launch<MainActivity>(open).use { s ->
            fun on(action: (MainActivity) -> Unit) { compose.waitForIdle(); s.onActivity(action); compose.waitForIdle() }
            fun request() = on { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
            fun back() = on { it.onBackPressedDispatcher.onBackPressed() }
            back(); request(); back()
            // Rotated on Home: the start's request is not handled again.
            s.recreate()
            compose.onNodeWithText(ctx.getString(R.string.home_tagline)).assertExists()
            // Killed in the background and restored, in a process whose counter starts at 0: a new request still opens.
            openNotifications.value = 0
            s.recreate()
            request()
            compose.onNodeWithText(ctx.getString(R.string.logs_notifications_title)).assertExists()
        }
    }
}
