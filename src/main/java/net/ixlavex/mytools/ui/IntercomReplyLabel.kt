/*
 * Supplies a row-scoped label with the localized reply text, filling the width the row offers.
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
 * Because of fillMaxWidth, the Text takes the full width the row offers rather than its text's
 * width.
 */
internal val IntercomReplyLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = stringResource(R.string.intercom_reply),
    modifier = Modifier.fillMaxWidth()
  )
}
