/*
 * Starts sync with a test peer reachable at a manual local address, then opens the sync screen
 * from the home card. It checks that the peer shows up and that its collect and remove buttons
 * change Prefs. setUp writes the group and the peer's address before calling Sync.start.
 */
package net.ixlavex.mytools.sync

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

/** The sync screen, reached from the home card, with a peer added by address. */
@RunWith(RobolectricTestRunner::class)
class SyncScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var peer: TestPeer

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added; Logger asks for it.
        ShadowEnvironment.addExternalDir("sdcard")
        Prefs.syncGroup = "test-pass"
        Prefs.syncEnabled = true
        peer = TestPeer("test-pass", name = "Kitchen tablet")
        // The address is built from the port the peer reports after it starts.
        Prefs.syncManual = setOf("127.0.0.1:${peer.port}")
        Sync.start(compose.activity)
    }

    @After fun tearDown() {
        Sync.stop()
        peer.close()
    }

    private fun text(id: Int) = compose.activity.getString(id)

    private fun openFromHome(card: Int) {
        // The home card may lie below the visible area, so the scrollable list is scrolled to it
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(card)))
        compose.onNodeWithText(text(card)).performClick()
    }

    @Test fun syncScreenListsThePeerWhoseCollectingAndAddressCanBeDropped() {
        openFromHome(R.string.home_sync_title)
        // The test waits until Sync lists the peer online under its id, allowing ten seconds.
        compose.waitUntil(10_000) { Sync.peers.value.any { it.id == peer.id && it.online } }
        compose.onNodeWithText("Kitchen tablet").assertExists()

        compose.onNodeWithText(text(R.string.sync_collect)).performClick()
        // Tapping collect must add the peer's id to devicesOff.
        assertTrue(peer.id in Prefs.state.value.devicesOff)
        compose.onNodeWithText(text(R.string.sync_remove)).performClick()
        // Removing drops the manual address, leaving the set empty.
        assertEquals(emptySet<String>(), Prefs.syncManual)
    }
}
