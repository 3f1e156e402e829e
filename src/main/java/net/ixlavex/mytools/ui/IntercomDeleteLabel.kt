/*
 * Supplies a row-scoped label with the localized delete text.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * Unlike IntercomDeleteWideLabel, the Text here takes only its text's width instead of filling the
 * row.
 */
internal val IntercomDeleteLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intercom_delete))
}
