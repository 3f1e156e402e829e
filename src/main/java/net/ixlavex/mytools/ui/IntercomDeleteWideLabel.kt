/*
 * Supplies a row-scoped label with the localized delete text that stretches across the width the
 * row offers.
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
 * fillMaxWidth gives the Text all the offered width rather than its text's width, unlike
 * IntercomDeleteLabel.
 */
internal val IntercomDeleteWideLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = stringResource(R.string.intercom_delete),
    modifier = Modifier.fillMaxWidth()
  )
}
