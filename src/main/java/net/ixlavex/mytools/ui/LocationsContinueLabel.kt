/*
 * Shows the localized continue text as a reusable composable lambda.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * The RowScope receiver means it can only be passed to row-scoped content slots.
 */
internal val LocationsContinueLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.loc_continue))
   }
