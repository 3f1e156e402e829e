package net.ixlavex.mytools.cast

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat

/** How the source carries its audio, as announced in the PMT. */
enum class AudioKind { LPCM, AAC_ADTS, AAC_LATM }

/**
 * Plays the session's audio: 48 kHz 16-bit stereo, as the sink offers in wfd_audio_codecs.
 * LPCM goes straight to the track; AAC is decoded first. Each call carries one PES payload,
 * which may hold several AAC frames. Nothing here blocks the receiving thread: the track and
 * the decoder are written without waiting, and what does not fit is dropped.
 */
class AudioPlayer(private val log: (String) -> Unit) {
    companion object {
        private const val RATE = 48_000
        private const val CHANNELS = 2
    }

    private var track: AudioTrack? = null
    private var aac: MediaCodec? = null
    private var latmLogged = false
    private val info = MediaCodec.BufferInfo()

    @Synchronized
    fun feed(frame: ByteArray, ptsUs: Long, kind: AudioKind) {
        when (kind) {
            AudioKind.LPCM -> {
                // WFD LPCM is big-endian; the track wants the low byte first.
                val pcm = frame.copyOf(frame.size and 1.inv())
                for (i in pcm.indices step 2) { val b = pcm[i]; pcm[i] = pcm[i + 1]; pcm[i + 1] = b }
                play(pcm)
            }
            AudioKind.AAC_ADTS -> {
                // Each ADTS frame carries its own length, 13 bits from byte 3 to byte 5.
                var p = 0
                while (p + 7 <= frame.size) {
                    val length = ((frame[p + 3].toInt() and 0x03) shl 11) or
                        ((frame[p + 4].toInt() and 0xFF) shl 3) or ((frame[p + 5].toInt() and 0xE0) shr 5)
                    if (length < 7 || p + length > frame.size) break
                    decode(frame, p, length, ptsUs)
                    p += length
                }
            }
            AudioKind.AAC_LATM -> if (!latmLogged) { latmLogged = true; log("AAC in LATM is not played") }
        }
    }

    @Synchronized
    fun stop() {
        aac?.let { runCatching { it.stop() }; runCatching { it.release() } }
        aac = null
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }

    private fun decode(data: ByteArray, offset: Int, length: Int, ptsUs: Long) {
        val codec = aac ?: try {
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS)
                    .apply { setInteger(MediaFormat.KEY_IS_ADTS, 1) }, null, null, 0)
                start()
            }
        } catch (e: Exception) {
            log("no AAC decoder: $e")
            return
        }.also { aac = it }
        try {
            val index = codec.dequeueInputBuffer(0)
            if (index >= 0) {
                codec.getInputBuffer(index)!!.apply { clear(); put(data, offset, length) }
                codec.queueInputBuffer(index, 0, length, ptsUs, 0)
            }
            while (true) {
                val out = codec.dequeueOutputBuffer(info, 0)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue
                if (out < 0) break
                val pcm = ByteArray(info.size)
                codec.getOutputBuffer(out)!!.apply { position(info.offset); get(pcm) }
                codec.releaseOutputBuffer(out, false)
                play(pcm)
            }
        } catch (e: Exception) {
            log("AAC decoding failed: $e")
        }
    }

    private fun play(pcm: ByteArray) {
        val t = track ?: AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 4)
            .build().also { it.play(); track = it }
        t.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
    }
}
