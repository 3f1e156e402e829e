package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.CallEntry

/**
 * Maak (vertaalde) tekst voor knop om af te spelen.
 * Afhankelijk van of wordt afgespeeld of gestopt kan (en zal) namelijk
 * iets anders getoond moeten worden.
 */
internal class PlayStopLabel(
    private val playback: Playback,
    private val call: CallEntry
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            stringResource(
                if ((playback.id == null) || (playback.id != call.id))
                    R.string.calls_play
                else
                    R.string.calls_stop
            )
        )
    }
}
