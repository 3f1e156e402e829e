/*
 * Label for the send button: the sending text while a send is running, and the plain send text
 * otherwise.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

internal class SendLabel(private val sending: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) {
        Text(
            stringResource(
                if (sending.value) R.string.intercom_sending_button else R.string.intercom_send,
            ),
        )
    }
}
