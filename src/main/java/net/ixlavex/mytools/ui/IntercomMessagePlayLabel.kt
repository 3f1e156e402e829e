/*
 * Shows a message's play button label, reading nowPlaying during composition so the text switches
 * between stop and play as playback changes.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.IntercomMessage

@Composable
internal fun RowScope.IntercomMessagePlayLabel(
    message: IntercomMessage,
    nowPlaying: State<String?>,
) {
    // Uses the same path comparison as the play action, so label and action stay in step.
    Text(
        stringResource(
            if (nowPlaying.value == message.audioPath) {
                R.string.intercom_listen_stop
            } else {
                R.string.intercom_play
            },
        ),
    )
}
