/*
 * Shows the localized show-all text as a reusable composable lambda.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * It relies on a RowScope receiver, like the other label lambdas, so it only fits row-scoped
 * slots.
 */
internal val LocationsShowAllLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.loc_show_all))
   }
