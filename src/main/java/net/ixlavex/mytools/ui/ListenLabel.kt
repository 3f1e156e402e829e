/*
 * Label for a button row that shows the stop-listening string while listening and the listen
 * string otherwise.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * listening is fixed when the object is built, so a new instance is needed each time the listening
 * state changes.
 */
internal class ListenLabel(private val listening: Boolean) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) {
        Text(
            stringResource(
                if (listening) R.string.intercom_listen_stop else R.string.intercom_listen,
            ),
        )
    }
}
