/*
 * Throws away the current recording: stops playback, deletes the file if there is one, then clears
 * file, phase and status so the screen is idle again.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import java.io.File
import net.ixlavex.mytools.intercom.IntercomPlayer

internal class DiscardAction(
    private val file: MutableState<File?>,
    private val phase: MutableState<Phase>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        IntercomPlayer.stop()
        file.value?.delete()
        file.value = null
        phase.value = Phase.Idle
        status.value = null
    }
}
