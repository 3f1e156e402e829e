/*
 * Click handler for the listen button.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import net.ixlavex.mytools.intercom.IntercomPlayer

internal class PlayListenAction(
    private val listening: Boolean,
    private val ctx: Context,
    private val file: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // With no recorded file the click does nothing.
        val recorded = file.value ?: return
        // While listening, a click stops playback; otherwise it queues the file's absolute path on
        // IntercomPlayer.
        if (listening) {
            IntercomPlayer.stop()
        } else {
            IntercomPlayer.enqueue(ctx, recorded.absolutePath)
        }

    }
}
