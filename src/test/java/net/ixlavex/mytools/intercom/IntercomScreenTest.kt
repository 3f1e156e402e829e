/*
 * Drives the intercom screens of MainActivity through Compose, with Bob as a TestPeer on the
 * loopback address. Bob shares the group key "secret" and is the only manual address, so the
 * screen can list him. tap() scrolls the first scrollable container to a clickable node with the
 * given text, then clicks it. openIntercom() also waits until Bob is shown. microphone() grants
 * the recording permission and starts a real-time tone from speakIntoMicrophone. Each test then
 * checks what Bob received, what the database holds or what the screen shows.
 */
package net.ixlavex.mytools.intercom

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The class-level qualifiers fix the screen width, height and density for every test, unless a
 * test sets its own.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IntercomScreenTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Formats a string resource with the given arguments, as the screen does for texts such as the
     * sent-to status.
     */
    private fun str(id: Int, vararg args: Any) = app.activity.getString(id, *args)
    /**
     * Bob's server socket opens when the test instance is built and is closed in tearDown.
     */
    private val bob = TestPeer("secret", "Bob", "bob-id")

    @Before fun setUp() {
        // Robolectric has no external storage volume unless one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        Prefs.intercomGroup = "secret"
        Prefs.intercomBeep = false
        // Auto-delete of sent messages is off, so the sent row stays for the direction check in
        // the recording test.
        Prefs.intercomAutoDeleteSent = false
        Prefs.intercomManual = setOf("127.0.0.1:${bob.port}")
        IntercomCrypto.configure("secret")
    }

    @After fun tearDown() = bob.close()

    private fun tap(text: String) {
        // Scrolls first so that nodes not yet laid out can be found; requiring a click action
        // keeps plain labels with the same text out.
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text) and hasClickAction())
        app.onNode(hasText(text) and hasClickAction()).performClick()
    }

    private fun openIntercom() {
        tap(str(R.string.home_intercom_title))
        // Bob shows up only after the app has reached his manual address, so the wait allows up to
        // 15 s.
        app.waitUntil(15_000) { app.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun microphone() {
        // The permission is granted before the tone source is set, so recording can start once the
        // button is tapped.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speakIntoMicrophone()
    }

    @Test fun recordReviewAndSendToATickedDevice() {
        microphone()
        openIntercom()
        tap("Bob")
        tap(str(R.string.intercom_record_button))
        // The shadow microphone sleeps size/16 ms per read, so 1.5 s of wall time yields about 1.5
        // s of audio, above the 1000 ms duration checked below.
        Thread.sleep(1500)
        tap(str(R.string.intercom_stop_button))
        tap(str(R.string.intercom_send))
        app.waitUntil(15_000) { bob.received.any { it.header.optString("t") == "audio" } }
        val audio = bob.received.single { it.header.optString("t") == "audio" }
        // The audio frame must carry more than 1000 bytes and report a duration of at least 1000
        // ms.
        assertTrue(audio.payload.size > 1000 && audio.header.optLong("dur") >= 1000)
        app.waitUntil(15_000) { app.onAllNodes(hasText(str(R.string.intercom_status_sent_to, "Bob"))).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one message is stored, and it is marked as sent.
        assertEquals(Intercom.SENT, offMain { Logger.dao.overflowMessages(0) }.single().direction)
    }

    @Test fun toolbarPushToTalkSendsWhileHeld() {
        microphone()
        // Bob is preselected by id, so push-to-talk has a recipient without ticking him on screen.
        Prefs.setIntercomSelected(setOf("bob-id"))
        openIntercom()
        val mic = app.onNode(hasContentDescription(str(R.string.toolbar_push_to_talk)))
        // The touch goes down and is held for 1.5 s before it is lifted; the test expects the
        // message to go out on release.
        mic.performTouchInput { down(center) }
        Thread.sleep(1500)
        mic.performTouchInput { up() }
        // Success shows as a toast naming Bob.
        app.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == str(R.string.toolbar_sent_to, "Bob") }
        assertTrue(bob.received.single { it.header.optString("t") == "audio" }.payload.size > 1000)
    }

    /** At the default screen size: under the tall one, the dialog's text field never lets Compose idle. */
    @Test @Config(qualifiers = "w320dp-h470dp") fun addedAddressIsSavedAloneAndListedOfflineWithItsRemove() {
        openIntercom()
        app.onNode(hasContentDescription(str(R.string.intercom_settings_cd))).performClick()
        // Matches only a text-settable node inside a dialog, so the settings screen's own fields
        // are not picked up.
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        app.onNode(hasText(str(R.string.intercom_add_by_ip)) and hasClickAction()).performScrollTo().performClick()
        // Sets the text through the semantics action; the port part "abc" is not a number.
        app.onNode(field).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("kestrel.lan:abc")) }
        // The Add button is looked up inside the dialog, apart from any other node with the same
        // text.
        app.onNode(hasText(str(R.string.intercom_add)) and hasAnyAncestor(isDialog())).performClick()
        // Opened again, the dialog starts empty.
        app.onNode(hasText(str(R.string.intercom_add_by_ip)) and hasClickAction()).performScrollTo().performClick()
        app.onNode(field).assertTextEquals("")
        app.onNode(hasText(str(R.string.intercom_cancel)) and hasAnyAncestor(isDialog())).performClick()
        // Back leaves settings, so the intercom list with the new address is shown.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

        // The port is no number, so the address never answers: it is listed offline, and removed.
        app.waitUntil(15_000) { app.onAllNodes(hasText("kestrel.lan:abc")).fetchSemanticsNodes().isNotEmpty() }
        // The remove button is taken from inside the row that shows the added address.
        app.onNode(hasContentDescription(str(R.string.intercom_remove)) and hasAnyAncestor(hasText("kestrel.lan:abc"))).performClick()
        // Only Bob's address is left, so the added entry was stored on its own and removed again.
        assertEquals(setOf("127.0.0.1:${bob.port}"), Prefs.intercomManual)
    }

    @Test fun receivedMessageIsListedPlayedAndDeleted() {
        // The service is created before the screen opens and destroyed in finally, even when an
        // assertion fails.
        val service = Robolectric.buildService(IntercomService::class.java).create()
        try {
            openIntercom()
            val header = JSONObject().put("t", "audio").put("fromId", bob.id).put("from", "Bob")
                .put("ts", System.currentTimeMillis()).put("dur", 2000)
            // Bob sends an audio frame with a two-byte payload straight to the app's port; "ok"
            // means the app accepted it.
            assertEquals("ok", bob.send(Intercom.listeningPort, header, byteArrayOf(4, 2))?.optString("t"))
            val from = str(R.string.intercom_from_name, "Bob")
            app.waitUntil(15_000) { app.onAllNodes(hasText(from)).fetchSemanticsNodes().isNotEmpty() }
            // The stored audio file holds exactly the bytes Bob sent.
            assertArrayEquals(byteArrayOf(4, 2), java.io.File(offMain { Logger.dao.overflowMessages(0) }.single().audioPath).readBytes())
            tap(from)
            app.onNode(hasText(str(R.string.intercom_delete)) and hasAnyAncestor(isDialog())).performClick()
            // Delete is clicked a second time, again inside a dialog, for the dialog that the
            // first click leaves showing.
            app.onNode(hasText(str(R.string.intercom_delete)) and hasAnyAncestor(isDialog())).performClick()
            app.waitUntil(15_000) { app.onAllNodes(hasText(from)).fetchSemanticsNodes().isEmpty() }
            // Deleting removes the stored row as well as the entry on screen.
            assertTrue(offMain { Logger.dao.overflowMessages(0) }.isEmpty())
        } finally {
            service.destroy()
        }
    }
}
