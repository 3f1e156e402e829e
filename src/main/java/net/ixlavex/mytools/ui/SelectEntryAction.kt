/*
 * Returns a click callback that writes the given entry into the shared selection state, remembered
 * per entry so recompositions reuse one lambda.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.ixlavex.mytools.data.NotificationEntry

@Composable
internal fun SelectEntryAction(
    entry: NotificationEntry,
    selected: MutableState<NotificationEntry?>,
): () -> Unit = remember(entry) { { selected.value = entry } }
