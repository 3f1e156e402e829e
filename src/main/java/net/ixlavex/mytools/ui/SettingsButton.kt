/*
 * Draws a settings icon button for use in a row, and forwards each tap to onSettings.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Knop om naar instellingen te gaan.
 */
private class SettingsButton(
    val onSettings: () -> Unit
) {
    /**
     * Being a RowScope extension, it can only be invoked with a Row-like scope as receiver.
     */
    @Composable
    operator fun RowScope.invoke() {
        IconButton(
            onClick = onSettings
        ) {
            // A null contentDescription leaves the icon unlabelled for screen readers.
            Icon(
                Icons.Default.Settings,
                contentDescription = null
            )
        }
    }
}
