/*
 * Shows a padded message in a lazy list, choosing the text by whether the source list holds any
 * entries.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.data.NotificationEntry

@Composable
internal fun LazyItemScope.NoLogsText(items: State<List<NotificationEntry>>) {
    // Reading items.value subscribes this composable to the state. An empty list shows
    // logs_none_logged, while a list of 5 entries shows logs_none_match.
    val text = stringResource(
        if (items.value.isEmpty()) R.string.logs_none_logged else R.string.logs_none_match,
    )
    Text(text, modifier = Modifier.padding(vertical = 24.dp))
}
