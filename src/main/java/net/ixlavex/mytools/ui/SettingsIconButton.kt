/*
 * Draws a settings gear icon button inside a row and runs the given callback on click.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SettingsIconButton(onSettings: () -> Unit) {
    IconButton(
        onClick = onSettings,
        content = { Icon(Icons.Filled.Settings, contentDescription = null) }
    )
}
