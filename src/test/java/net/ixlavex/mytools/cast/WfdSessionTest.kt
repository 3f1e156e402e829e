package net.ixlavex.mytools.cast

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import wfd.source.WfdSource

@org.robolectric.annotation.Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class WfdSessionTest {
    @Test
    fun streamsFromTheSourceAndAsksOnceForAKeyframeAfterALostDatagram() {
        val units = mutableListOf<ByteArray>()
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            synchronized(units) { units += ByteArray(input.remaining()).also { input.duplicate().get(it) } }
            output.put(input)
        })
        val pcm = mutableListOf<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> pcm += bytes }
        val source = WfdSource(frames = 60, dropSequence = setOf(20))
        thread { source.run() }

        val log: (String) -> Unit = {}
        val rtsp = RtspSession(Socket(InetAddress.getLoopbackAddress(), 7236), videoFormats(null), log)
        val audio = AudioPlayer(log)
        val video = VideoDecoder({ rtsp.requestKeyframe() }, log)
        val ts = TsDemuxer(video::feed, audio::feed, log)
        val rtp = RtpReceiver(15550, ts::feed, { ts.reset(); rtsp.requestKeyframe() }, log)
        rtp.start()
        video.start(Surface(SurfaceTexture(0)), 1920, 1080)
        val session = thread { rtsp.run() }
        while (session.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        rtp.stop(); video.stop(); audio.stop()

        assertEquals(1, source.idrRequests)
        // The first unit and the one answering the request are keyframes (SPS first).
        assertEquals(2, units.count { it[4] == 0x67.toByte() })
        assertTrue(units.size > 50)
        // The tone's second sample, 460, arrives little-endian.
        assertEquals(listOf(0xCC.toByte(), 0x01.toByte()), pcm.first().slice(4..5))
    }
}
