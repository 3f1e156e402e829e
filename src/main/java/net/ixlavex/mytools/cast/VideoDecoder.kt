package net.ixlavex.mytools.cast

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import kotlin.collections.ArrayDeque

/**
 * Hands frames to the codec as they arrive, and asks for a keyframe rather
 * than catching up when it lags.
 *
 * Input buffers are taken from the codec asynchronously: frames wait in a
 * queue until the codec offers a free input buffer, and a backlog that grows
 * too long is dropped.
 */
class VideoDecoder(
    private val onNeedKeyframe: () -> Unit,
    private val log: (String) -> Unit,
) {
    companion object {
        /** largest size the decoder is prepared for */
        private const val MAX_WIDTH = 1920
        private const val MAX_HEIGHT = 1200

        /** frames waiting for input buffers before the backlog is dropped */
        private const val MAX_BACKLOG = 12
    }

    private var codec: MediaCodec? = null

    private val lock = Any()
    private val waiting = ArrayDeque<Pair<ByteArray, Long>>()
    private val freeInputs = ArrayDeque<Int>()

    private var dropped = 0

    /**
     * Callbacks run on the codec's thread while feed runs on the caller's, hence the lock.
     */
    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
            synchronized(lock) { freeInputs.addLast(index) }
            pump()
        }

        override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            // true renders the buffer to the surface.
            runCatching { c.releaseOutputBuffer(index, true) } // render every frame straight away
        }

        override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) {
            val w = runCatching { format.getInteger(MediaFormat.KEY_WIDTH) }.getOrDefault(0)
            val h = runCatching { format.getInteger(MediaFormat.KEY_HEIGHT) }.getOrDefault(0)
            log("source is sending ${w}x${h}")
        }

        override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
            log("decoder error: ${e.diagnosticInfo}")
            onNeedKeyframe()
        }
    }

    fun start(surface: Surface, width: Int, height: Int) {
        if (codec != null) return
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            // Announcing a maximum lets the stream change size mid-way up to 1920 × 1200 without
            // reconfiguring.
            setInteger(MediaFormat.KEY_MAX_WIDTH, MAX_WIDTH)
            setInteger(MediaFormat.KEY_MAX_HEIGHT, MAX_HEIGHT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }
        val decoder = try {
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        } catch (e: Exception) {
            log("no H.264 decoder: $e")
            return
        }
        // Asynchronous mode needs the callback set before configure.
        decoder.setCallback(callback)
        try {
            decoder.configure(format, surface, null, 0)
            decoder.start()
        } catch (e: Exception) {
            log("decoder refused to start: $e")
            runCatching { decoder.release() }
            return
        }
        codec = decoder
        log("decoder started at ${width}x$height")
    }

    fun stop() {
        val c = codec ?: return
        // Cleared first so feed and pump stop using the codec being torn down.
        codec = null
        runCatching { c.stop() }
        runCatching { c.release() }
        synchronized(lock) { waiting.clear(); freeInputs.clear() }
        log("decoder stopped")
    }

    /** One access unit with its timestamp. */
    fun feed(unit: ByteArray, ptsUs: Long) {
        if (codec == null) return
        synchronized(lock) {
            // Frames after a dropped backlog cannot decode until a keyframe arrives, so one is
            // requested.
            if (waiting.size >= MAX_BACKLOG) {
                waiting.clear()
                dropped++
                if (dropped % 10 == 1) log("decoder behind, dropped the backlog")
                onNeedKeyframe()
            }
            waiting.addLast(unit to ptsUs)
        }
        pump()
    }

    /** Drops the waiting frames, flushes the codec and starts it again. */
    fun flush() {
        synchronized(lock) { waiting.clear() }
        runCatching { codec?.flush() }
        synchronized(lock) { freeInputs.clear() } // a flush invalidates them
        // In asynchronous mode the codec only hands out input buffers again after start.
        runCatching { codec?.start() }
    }

    private fun pump() {
        val c = codec ?: return
        while (true) {
            // The pair is taken under the lock, but the codec is called outside it.
            val (index, unit) = synchronized(lock) {
                if (waiting.isEmpty() || freeInputs.isEmpty()) return
                freeInputs.removeFirst() to waiting.removeFirst()
            }
            try {
                // Without a buffer the index and the frame are both dropped.
                val buffer = c.getInputBuffer(index) ?: continue
                buffer.clear()
                buffer.put(unit.first)
                c.queueInputBuffer(index, 0, unit.first.size, unit.second, 0)
            } catch (e: Exception) {
                log("could not queue a frame: $e")
                return
            }
        }
    }
}
