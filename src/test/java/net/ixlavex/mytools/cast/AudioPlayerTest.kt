/*
 * Checks that AudioPlayer passes only whole ADTS frames to the decoder and that the decoded output
 * reaches the audio track; the shadow codec copies input to output, and the shadow track reports
 * each write.
 */
package net.ixlavex.mytools.cast

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(AndroidJUnit4::class)
class AudioPlayerTest {
    private fun adts(length: Int) = ByteArray(length).also {
        it[0] = 0xFF.toByte(); it[1] = 0xF1.toByte()
        // Spreads the frame length over bytes 3 to 5: for 20, byte 3 is 0, byte 4 is 20 shr 3 = 2,
        // and byte 5 is (20 and 7) shl 5 = 128.
        it[3] = (length shr 11 and 3).toByte(); it[4] = (length shr 3).toByte(); it[5] = (length and 7 shl 5).toByte()
    }

    @Test
    fun eachAdtsFrameOfAUnitIsDecodedAndPlayed() {
        val inputs = mutableListOf<Int>()
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            inputs += input.remaining(); output.put(input)
        })
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size }
        val player = AudioPlayer {}
        player.feed(adts(20) + adts(30) + byteArrayOf(1, 2), 0, AudioKind.AAC_ADTS)
        player.feed(adts(40), 0, AudioKind.AAC_LATM)
        player.stop()
        // Only the two complete frames are decoded, so 20 + 30 = 50 bytes are played.
        assertEquals(listOf(20, 30), inputs)
        assertEquals(50, played)
    }
}
