/*
 * Supplies a reusable row-scoped label showing the localized close text.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * A lambda value, passed directly wherever RowScope content is expected.
 */
internal val IntercomCloseLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intercom_close))
}
