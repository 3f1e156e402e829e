/*
 * Shows the localized only-while-open text as a reusable composable lambda.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * Because it needs a RowScope receiver, callers must place it in a row-scoped content slot.
 */
internal val LocationsOnlyWhileOpenLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.loc_only_while_open))
   }
