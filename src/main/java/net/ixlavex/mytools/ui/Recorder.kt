package net.ixlavex.mytools.ui

import android.content.Context
import android.media.AudioManager
import java.io.File
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.data.Storage
import net.ixlavex.mytools.intercom.Mp3Recorder

/**
 * Records each call while Prefs.callRecording is on: from Prefs.audioSource to an MP3 under Calls,
 * in communication mode while Prefs.forceCommMode is on. When the call ends, it is logged with its file.
 */
object Recorder {
    private var rec: Pair<Mp3Recorder, File>? = null
    /** The audio mode to go back to after the call, while communication mode is forced. */
    private var mode: Int? = null

    /** A call was answered or placed. */
    fun start(ctx: Context) {
        if (rec != null || !Prefs.callRecording || !Storage.isReady(ctx)) return
        val file = File(File(Storage.root(), Logger.CALLS), "call-${System.currentTimeMillis()}.mp3")
        file.parentFile?.mkdirs()
        if (Prefs.forceCommMode) ctx.getSystemService(AudioManager::class.java).let {
            mode = it.mode; it.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        val r = Mp3Recorder(file, Int.MAX_VALUE, Prefs.audioSource)
        if (r.start()) rec = r to file
    }

    /** The call ended: the recording stops, and the call is logged with it. */
    fun stop(ctx: Context) {
        val path = rec?.let { (r, file) -> r.stop(); file.absolutePath }
        rec = null
        mode?.let { ctx.getSystemService(AudioManager::class.java).mode = it }
        mode = null
        Logger.call(ctx, path)
    }

    fun delete(path: String) = File(path).delete()
}
