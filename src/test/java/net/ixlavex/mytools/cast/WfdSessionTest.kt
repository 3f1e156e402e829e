/*
 * Runs a whole Wi-Fi Display session in one process. A WfdSource on its own thread acts as the
 * source, and a stub privileged helper reports a formed group at the loopback address. Wfd is
 * started against a real Surface, while shadow decoders and the audio track capture what comes
 * out. The test polls Wfd.state and idles the main looper until the picture has been shown and the
 * session is waiting again after the source ended. It then checks the negotiated formats, the
 * keyframe request and the decoded data.
 */
package net.ixlavex.mytools.cast

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.MutableStateFlow
import net.ixlavex.mytools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetAddress
import kotlin.concurrent.thread
import wfd.source.WfdSource

@RunWith(AndroidJUnit4::class)
class WfdSessionTest {
    /** The helper as it answers once Wi-Fi Direct has formed a group whose owner, the source, is this machine. */
    private val helper = object : IWfdPrivileged.Stub() {
        override fun start(controlPort: Int): String? = null
        override fun stop() {}
        // Reports the group as formed at the loopback address, so the sink looks for the source on
        // this machine.
        override fun link() = "formed ${InetAddress.getLoopbackAddress().hostAddress} false"
        override fun destroy() {}
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun streamsFromTheSourceAndAsksOnceForAKeyframeAfterALostDatagram() {
        val units = mutableListOf<ByteArray>()
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            synchronized(units) { units += ByteArray(input.remaining()).also { input.duplicate().get(it) } }
            output.put(input)
        })
        val pcm = mutableListOf<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> pcm += bytes }
        Prefs.wirelessDisplayMode = "0:6"
        val source = WfdSource(frames = 60, dropSequence = setOf(20))
        val sourceThread = thread { source.run() }
        (Privileged::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<Privileged.State>)
            .value = Privileged.State.Ready(helper)

        Wfd.attachSurface(Surface(SurfaceTexture(0)))
        Wfd.start(ApplicationProvider.getApplicationContext())
        // Watches for the picture, then for advertising again once the source has left.
        var showing = false
        var waitingAgain = false
        val end = System.currentTimeMillis() + 60_000
        while (!waitingAgain && System.currentTimeMillis() < end) {
            val state = Wfd.state.value
            showing = showing || (state as? Wfd.State.Streaming)?.showing == true
            waitingAgain = showing && !sourceThread.isAlive && state == Wfd.State.Waiting
            // Main-thread work posted by Wfd runs only when the looper is idled; the 60 s limit
            // ends the loop if the session never waits again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        Wfd.stop()

        assertEquals(videoFormats(modeForKey("0:6")), source.sinkVideoFormats)
        assertTrue(waitingAgain)
        // The source drops datagram 20, and exactly one IDR request must follow.
        assertEquals(1, source.idrRequests)
        // The first unit and the one answering the request are keyframes (SPS first).
        assertEquals(2, units.count { it[4] == 0x67.toByte() })
        // The tone's second sample, 460, arrives little-endian.
        assertEquals(listOf(0xCC.toByte(), 0x01.toByte()), pcm.first().slice(4..5))
    }
}
