/*
 * Tests QR pairing, both through the camera analyzer and through the scan screens. The first test
 * draws a pairing text as a QR bitmap and packs its pixels into an ImageProxy built from
 * reflection proxies. It runs QrAnalyzer on that frame and parses what comes out. The UI tests
 * open a scan screen from home through Intercom settings and type text into the field instead of
 * scanning. A pairing of another kind is refused, while an intercom pairing joins the group and
 * stores the address. The bridge scan accepts only a web address.
 */
package net.ixlavex.mytools.intercom

import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import net.ixlavex.mytools.MainActivity
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Qr.bitmap draw real pixels that getPixels can read back.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QrPairingTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private fun str(id: Int) = app.activity.getString(id)

    /**
     * Builds an interface proxy that answers each method by its name alone, ignoring the
     * arguments; unlisted methods return null, so any method returning a primitive must be listed.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /** A camera frame whose luminance plane shows the QR of [text]. */
    private fun frame(text: String, size: Int = 300): ImageProxy {
        // Reads the size×size ARGB pixels of the QR bitmap row by row.
        val pixels = IntArray(size * size).also { Qr.bitmap(text, size).getPixels(it, 0, size, 0, 0, size, size) }
        // toByte keeps the low eight bits, the blue channel: a black 0xFF000000 gives 0 and a
        // white 0xFFFFFFFF gives 0xFF, which works as luminance.
        val luma = ByteBuffer.wrap(ByteArray(pixels.size) { pixels[it].toByte() })
        // A row stride equal to the width and a pixel stride of 1 describe a tightly packed plane.
        val plane = fake<ImageProxy.PlaneProxy> { when (it) { "getBuffer" -> luma; "getRowStride" -> size; "getPixelStride" -> 1; else -> null } }
        // The frame has one plane, and its width and height both equal size.
        return fake { when (it) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; else -> null } }
    }

    @Test fun qrImageThroughTheAnalyzerGivesThePairing() {
        // The password holds a space, and no kind is given; the assertion below expects "intercom"
        // back as the kind.
        val shown = PairingInfo("pw 1", "127.0.0.1", 47600, "Hall")
        var text = ""
        // The analyzer hands the decoded text to the callback, and the test keeps it in text.
        QrAnalyzer { text = it }.analyze(frame(Qr.encode(shown)))
        // parse gives null for text it cannot read, so the !! fails the test in that case.
        val info = Qr.parse(text)!!
        assertEquals(listOf("pw 1", "127.0.0.1", 47600, "Hall", "intercom"), listOf(info.password, info.host, info.port, info.name, info.kind))
    }

    /** Home → Intercom → settings → the given scan button. */
    private fun openScan(button: String) {
        // The home list is scrolled first, because the Intercom card may lie below the visible
        // area.
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(str(R.string.home_intercom_title)))
        app.onNodeWithText(str(R.string.home_intercom_title)).performClick()
        app.onNode(hasContentDescription(str(R.string.intercom_settings_cd))).performClick()
        app.onNodeWithText(button).performScrollTo().performClick()
    }

    private fun enter(text: String, button: Int) {
        // The field is cleared first, so a second entry replaces the first instead of adding to
        // it.
        app.onNode(hasSetTextAction()).performTextClearance()
        app.onNode(hasSetTextAction()).performTextInput(text)
        // The button is taken from outside any dialog, because a dialog showing a button with the
        // same text may open later.
        app.onNode(hasText(str(button)) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun typedPairingTextJoinsTheGroupAndOtherKindsAreRefused() {
        openScan(str(R.string.intercom_scan_qr))
        // A pairing of kind "sync" is typed; the wrong-intercom message must appear.
        enter(Qr.encode(PairingInfo("p", "127.0.0.1", 1, "n", "sync")), R.string.intercom_join)
        app.onNodeWithText(str(R.string.intercom_scan_wrong_intercom)).assertExists()

        enter(Qr.encode(PairingInfo("pw", "127.0.0.1", 47600, "Hall")), R.string.intercom_join)
        // Joining takes a second confirmation inside a dialog before the preferences change.
        app.onNode(hasText(str(R.string.intercom_join)) and hasAnyAncestor(isDialog())).performClick()
        assertEquals("pw", Prefs.intercomGroup)
        assertEquals(setOf("127.0.0.1:47600"), Prefs.intercomManual)
        app.onNodeWithText(str(R.string.intercom_settings_title)).assertExists()
    }

    @Test fun bridgeScanTakesOnlyWebAddresses() {
        // The bridge scan button's label starts with a camera emoji and a space.
        openScan("📷 " + str(R.string.bridge_scan_qr))
        // An intercom pairing link is refused here as not being a web address.
        enter("mytools://pair?g=p&h=h&p=1", R.string.intercom_bridge_use_it)
        app.onNodeWithText(str(R.string.intercom_scan_not_web_address)).assertExists()
        enter("http://127.0.0.1:8780", R.string.intercom_bridge_use_it)
        app.onNode(hasText(str(R.string.intercom_bridge_use_it)) and hasAnyAncestor(isDialog())).performClick()
        assertEquals("http://127.0.0.1:8780", Prefs.intercomBridgeUrl)
        // Using the address both stores the bridge URL and turns the bridge on.
        assertTrue(Prefs.intercomBridgeOn)
    }
}
