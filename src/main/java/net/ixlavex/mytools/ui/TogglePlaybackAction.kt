package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.CallEntry
import net.ixlavex.mytools.data.Logger

/**
 * Actie op klik van knop om het geselecteerde gesprek af te spelen:
 * start/stop het afspelen.
 */
internal class TogglePlaybackAction(
    private val playback: Playback,
    private val call: CallEntry
) : () -> Unit {
    override fun invoke() {
        // If nothing is playing or another call is playing, play this call. Only the call that is
        // already playing is stopped.
        if ((playback.id == null) || (playback.id != call.id))
            playback.play(call, errToast = { Logger.toast(it) })
        else
            playback.stop()
    }
}
