/*
 * Plays one recording at a time through a MediaPlayer, with an optional LoudnessEnhancer on its
 * audio session, and exposes Compose state for the UI. play calls stop first, so starting an entry
 * releases the previous player and enhancer. Completion also calls stop. position changes only
 * through tick, seek or stop, so the caller must poll tick. Gain changes apply live but are stored
 * only by saveGain.
 */
package net.ixlavex.mytools.ui

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.Prefs

/** State and controls for playing back one recording. */
internal class Playback {
    /**
     * Entry id of the current recording; null when nothing is playing.
     */
    var id by mutableStateOf<Long?>(null)
    var position by mutableIntStateOf(0)
    var duration by mutableIntStateOf(0)
    private var player: MediaPlayer? = null
    private var enhancer: LoudnessEnhancer? = null

    var gainDb by mutableFloatStateOf(Prefs.playbackGainDb.toFloat())

    /** A failure is handed to [errToast]. */
    fun play(entry: CallEntry, errToast: (String) -> Unit) {
        stop()
        val path = entry.audioPath ?: return
        val mp = MediaPlayer()
        try {
            mp.setDataSource(path); mp.prepare()
            mp.setOnCompletionListener { stop() }
            // Best-effort loudness boost; playback goes on without it.
            enhancer = try {
                LoudnessEnhancer(mp.audioSessionId).apply {
                    // The gain is held in dB and the enhancer takes millibels, so 1.5 dB becomes
                    // 150.
                    setTargetGain((gainDb * 100).toInt()); enabled = true
                }
            } catch (e: Exception) { null }
            mp.start()
            player = mp; duration = mp.duration; position = 0; id = entry.id
        } catch (e: Exception) { mp.release(); errToast(e.message ?: e.toString()) }
    }

    /** Refresh [position] from the player. */
    fun tick() { player?.let { position = it.currentPosition } }

    fun seek(ms: Int) { player?.seekTo(ms); position = ms }

    fun setGain(db: Float) {
        gainDb = db
        try { enhancer?.setTargetGain((db * 100).toInt()) } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Stored as whole decibels, so 2.6 is saved as 3.
     */
    fun saveGain() { Prefs.playbackGainDb = gainDb.roundToInt() }

    fun stop() {
        enhancer?.release(); enhancer = null
        player?.release(); player = null
        id = null; position = 0
    }
}
