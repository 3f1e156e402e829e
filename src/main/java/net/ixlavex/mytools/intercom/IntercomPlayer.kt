/*
 * Plays voice messages strictly one after another on a single-thread executor, where playBlocking
 * holds that thread until the message finishes, fails, is stopped, or 180 s pass. stop raises
 * generation so queued tasks skip themselves, and it releases the finish latch shared with the
 * running playback. Each playback raises the media volume to a floor if needed, asks for duckable
 * focus, and restores both afterwards.
 */
package net.ixlavex.mytools.intercom

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.ixlavex.mytools.data.Prefs
import kotlin.math.roundToInt

/** Play voice messages one at a time, in the order they arrived, raising the media volume to the configured minimum first if needed. */
object IntercomPlayer {
    private val queue = Executors.newSingleThreadExecutor()
    private val _playing = MutableStateFlow<String?>(null)   // файл, що зараз програється
    val playing: StateFlow<String?> = _playing
    @Volatile private var generation = 0           // stop() invalidates pending enqueues
    @Volatile private var finish: CountDownLatch? = null

    fun enqueue(ctx: Context, path: String, announce: Boolean = false, onPlayed: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        // The generation is captured at enqueue time; after stop, earlier tasks skip both playback
        // and onPlayed.
        val seq = generation
        queue.execute {
            if (seq == generation) { playBlocking(app, path, announce); onPlayed?.invoke() }
        }
    }

    /** Interrupt the message currently playing (and any music ducking) and drop pending ones. */
    fun stop() { generation++; finish?.countDown() }

    private fun playBlocking(ctx: Context, path: String, announce: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The floor is a percentage of maximum. Example: max 15 and 40% give 6; a current volume
        // of 4 is raised to 6 and set back to 4 in finally.
        val floor = (max * Prefs.intercomMinVolume / 100.0).roundToInt()
        // raised is true only if the volume was actually changed, so the finally block never
        // restores a volume it didn't touch.
        val raised = floor > cur && try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, floor, 0)
            true
        } catch (_: SecurityException) {
            false
        }

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs)
            .build()
        am.requestAudioFocus(focus)

        val done = CountDownLatch(1)
        finish = done
        _playing.value = path
        val player = MediaPlayer()
        try {
            if (announce && Prefs.intercomBeep) {
                val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
                // The 700 ms wait lets the 400 ms tone finish, and a stop during it ends the wait
                // early.
                done.await(700, TimeUnit.MILLISECONDS)
                tg.release()
            }
            if (done.count == 0L) return              // stopped during the beep
            player.setAudioAttributes(attrs)
            player.setDataSource(path)
            player.setOnCompletionListener { done.countDown() }
            player.setOnErrorListener { _, _, _ -> done.countDown(); true }
            player.prepare()
            player.start()
            // This returns on completion, on error, on stop, or after 180 s at most.
            done.await(180, TimeUnit.SECONDS)
        } catch (_: Exception) {
        } finally {
            player.release()
            am.abandonAudioFocusRequest(focus)
            if (raised) am.setStreamVolume(AudioManager.STREAM_MUSIC, cur, 0)
            // Cleared only if it still names this file.
            if (_playing.value == path) _playing.value = null
        }
    }
}
