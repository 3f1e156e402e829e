/*
 * Drives the locations screen and its settings through Compose, starting from the home card. setUp
 * adds a storage volume, grants fine location, sets a sync group and switches both location
 * providers off. A test that needs a fix switches GPS back on itself. The fix is stamped with
 * STALE from LocationsTest, so the shared Locations object does not answer later tests from its
 * cache.
 */
package net.ixlavex.mytools.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.Shadows.shadowOf

/** The locations screen and its settings, reached from the home card. */
@RunWith(RobolectricTestRunner::class)
class LocationsScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added; Logger asks for it.
        ShadowEnvironment.addExternalDir("sdcard")
        // Fine location is granted, so the screen can ask for positions without a permission
        // prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.syncGroup = "test-pass"
        // Without providers no sampling outlives a test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    /**
     * A getter, not an initializer: compose.activity is available only after the rule has launched
     * the activity.
     */
    private val lm get() = compose.activity.getSystemService(LocationManager::class.java)

    private fun text(id: Int) = compose.activity.getString(id)

    private fun openFromHome(card: Int) {
        // The home list is scrolled to the card first, since it may be off screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(card)))
        compose.onNodeWithText(text(card)).performClick()
    }

    @Test fun openingTheScreenShowsThisDevicesFreshPosition() {
        // GPS is switched back on for this test only, after setUp switched it off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openFromHome(R.string.home_locations_title)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.2; longitude = 16.37; accuracy = 5f
            // The wall-clock time is now, so the screen can call the fix "now", while the
            // elapsed-realtime stamp lies STALE (two minutes) in the past.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - STALE
        }
        // The fix is sent again on every poll, so it still arrives if the screen registers its
        // listener after the first try.
        compose.waitUntil(10_000) { shadowOf(lm).simulateLocation(fix); Locations.own.value?.lat == 48.2 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.loc_this_device)))
        compose.onNodeWithText(text(R.string.loc_ago_now)).assertExists()
    }

    @Test fun sharingSwitchAsksConsentThenTurnsOnAndAsksForBackground() {
        openFromHome(R.string.home_locations_title)
        compose.onNodeWithContentDescription(text(R.string.loc_settings_icon)).performClick()
        // The first toggleable node on the settings screen is taken to be the sharing switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // Turning sharing on shows a consent step first; agreeing sets the preference.
        compose.onNodeWithText(text(R.string.loc_agree_continue)).performClick()
        assertTrue(Prefs.locationSharing)
        // After consent, the background-location explanation must be shown.
        compose.onNodeWithText(text(R.string.loc_bg_title)).assertExists()
    }
}
