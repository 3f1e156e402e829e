/*
 * Builds a click callback that calls Board.dismissFromApp with the entry's id. It is remembered
 * per entry, so recompositions reuse the same lambda.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.sync.Board

@Composable
internal fun DismissEntryAction(entry: NotificationEntry): () -> Unit =
    remember(entry) { { Board.dismissFromApp(entry.id) } }
