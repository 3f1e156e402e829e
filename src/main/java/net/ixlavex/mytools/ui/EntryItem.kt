/*
 * Shows one entry with its sources and makes the whole row clickable, storing that entry in the
 * shared selection state.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource

@Composable
internal fun EntryItem(
    entry: NotificationEntry,
    devicesOf: Map<Long, List<NotificationSource>>,
    selected: MutableState<NotificationEntry?>,
) {
    // An id missing from the map gets an empty list, so EntryContent always receives a non-null
    // list.
    val sources = devicesOf[entry.id].orEmpty()
    // Keyed on the entry, so the same lambda is reused across recompositions until the entry
    // changes.
    val onClick = remember(entry) { { selected.value = entry } }
    EntryContent(entry, sources, Modifier.clickable(onClick = onClick))
}
