package net.ixlavex.mytools.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A filled button with a text label. */
@Composable
fun FillButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick) { Text(text) }
}
