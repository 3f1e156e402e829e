/*
 * Supplies a row-scoped label with the localized play-again text, filling the width the row
 * offers.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * Built like the other wide labels; only the string resource differs.
 */
internal val IntercomPlayAgainLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = stringResource(R.string.intercom_play_again),
    modifier = Modifier.fillMaxWidth()
  )
}
