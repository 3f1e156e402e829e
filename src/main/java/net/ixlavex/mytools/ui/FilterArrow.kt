/*
 * Shows an up or down triangle for an expanded flag; reading the MutableState makes the Text
 * recompose when it flips.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.FilterArrow(expanded: MutableState<Boolean>) {
    Text(if (expanded.value) "▴" else "▾")
}
