/*
 * Shows the Material settings icon as a reusable composable lambda, with a localized content
 * description for accessibility services.
 */
package net.ixlavex.mytools.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

/**
 * Unlike the label lambdas, it has no RowScope receiver, so it fits any plain composable slot.
 */
internal val LocationsSettingsIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Settings, contentDescription = stringResource(R.string.loc_settings_icon))
   }
