package net.ixlavex.mytools.intercom

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.github.axet.lamejni.Lame
import java.io.File
import java.io.FileOutputStream

/**
 * MIC → сжатый MP3 в файл одним проходом. Кодирует нативный LAME (lamejni): 16 kHz mono.
 * [start] запускает запись с микрофона в отдельном потоке + кодер, [stop] закрывает всё (дописывает хвост
 * кодера в файл). [elapsedMs] — сколько уже записано; запись сама останавливается на [maxMs].
 */
class Mp3Recorder(private val file: File, private val maxMs: Int, private val source: Int = MediaRecorder.AudioSource.MIC) {
    private companion object {
        const val RATE = 16_000
        const val VBR_QUALITY = 5          // качество кодера: 0 (высшее) .. 9
        const val BITRATE_KBPS = 48        // битрейт, кбит/с
    }

    @Volatile var running = false
        private set
    @Volatile var elapsedMs = 0
        private set

    private var rec: AudioRecord? = null
    private var lame: Lame? = null
    private var out: FileOutputStream? = null
    private var thread: Thread? = null

    /** Пуск. false, если микрофон или кодер недоступны. */
    @Suppress("MissingPermission")
    fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false
        val r = try {
            AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        } catch (_: Exception) { return false }
        // An AudioRecord that failed to initialize must still be released.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        val encoder = try {
            Lame().apply { open(1, RATE, BITRATE_KBPS, VBR_QUALITY) }
        } catch (_: Throwable) { r.release(); return false }   // битый/недоступный нативный кодер
        val stream = try { FileOutputStream(file) } catch (_: Exception) { r.release(); encoder.close(); return false }
        rec = r; lame = encoder; out = stream
        running = true
        r.startRecording()
        thread = Thread {
            // minBuf is a byte count, so this array holds 2×minBuf bytes, which is half of the
            // 4×minBuf record buffer per read.
            val buf = ShortArray(minBuf)
            var samples = 0L
            while (running) {
                val n = r.read(buf, 0, buf.size)
                // Empty reads and negative error codes are skipped and do not count toward elapsed
                // time.
                if (n <= 0) continue
                val enc = encoder.encode(buf, 0, n)
                if (enc.isNotEmpty()) stream.write(enc)
                samples += n
                // Example: 48,000 samples at 16 kHz give 3000 ms.
                elapsedMs = (1000L * samples / RATE).toInt()
                // The loop stops by itself here, but the file stays open until stop() flushes and
                // closes it.
                if (elapsedMs >= maxMs) running = false
            }
        }.also { it.start() }
        return true
    }

    /** Остановить, добить кодер (флаш в файл), закрыть всё. */
    fun stop() {
        running = false
        // After 2 s, stop() carries on even if the thread is still inside read().
        thread?.join(2000)
        try { rec?.stop() } catch (_: IllegalStateException) { }
        rec?.release(); rec = null
        try {
            // close() returns the encoder's remaining frames, which are written before the file is
            // closed.
            lame?.let { el -> out?.let { o -> o.write(el.close()) } }   // флаш MP3-фреймов в файл
            out?.close()
        } catch (_: Exception) { }
    }
}
