/*
 * Checks that Mp3Recorder turns microphone samples into MP3 and stops on its own at its limit. The
 * shadow microphone answers every read at once with a continuous sine wave. The test waits until
 * the recorder stops running, then checks the elapsed time, the MPEG frame sync at the start of
 * the file and the file size.
 */
package net.ixlavex.mytools.intercom

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class Mp3RecorderTest {
    @Test fun microphoneSamplesBecomeMp3UntilTheLimit() {
        // The phase t is kept between reads, so the wave goes on without a jump from one buffer to
        // the next.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The amplitude is 8000, well inside the 16-bit range, with a step of 0.2 radians
                // per sample.
                for (i in 0 until size) buf[offset + i] = (8000 * sin(t++ * 0.2)).toInt().toShort()
                // The buffer is filled at once, with no sleep, so reads are not paced by wall
                // time.
                return size
            }
        })
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "rec.mp3")
        // The limit of 1000 matches the elapsedMs bound checked after the recorder stops.
        val recorder = Mp3Recorder(file, 1000)
        assertTrue(recorder.start())
        // The recorder is expected to stop by itself; await fails after 20 s if it keeps running.
        await { recorder.takeIf { !it.running } }
        recorder.stop()
        assertTrue(recorder.elapsedMs >= 1000)
        val mp3 = file.readBytes()
        // MPEG audio frame sync: eleven set bits.
        assertEquals(0xFF, mp3[0].toInt() and 0xFF)
        assertEquals(0xE0, mp3[1].toInt() and 0xE0)
        // The size must fall between 3000 and 12000 bytes; an empty or truncated file fails this.
        assertTrue(mp3.size in 3000..12000)
    }
}
