/*
 * Renders a fixed label as full-width Text inside a composable slot that receives a RowScope,
 * which the label does not use.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MessageButtonLabel(private val label: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(text = label, modifier = Modifier.fillMaxWidth())
    }
}
