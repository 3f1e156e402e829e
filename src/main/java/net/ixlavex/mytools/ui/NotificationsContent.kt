/*
 * Supplies the notification screen's lazy-list content as a function object: a header, the app,
 * type and device filter panel, then the visible entries followed by the dismissed ones. Visible
 * rows are wrapped in swipe-to-dismiss, and dismissed rows are tapped to select. Both the tap
 * action and EntryItem receive the same selected state. The empty-state text, the jump button and
 * the dismissed divider are added only when their lists call for them.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.data.NotificationSource

internal class NotificationsContent(
        private val shown: List<NotificationEntry>,
        private val visible: List<NotificationEntry>,
        private val dismissed: List<NotificationEntry>,
        private val apps: List<Pair<String, String>>,
        private val appSel: Set<String>,
        private val appFilter: MutableState<Set<String>>,
        private val types: List<String>,
        private val typeSel: Set<String>,
        private val typeFilter: MutableState<Set<String>>,
        private val devices: List<Pair<String, String>>,
        private val deviceSel: Set<String>,
        private val deviceFilter: MutableState<Set<String>>,
        private val itemsState: State<List<NotificationEntry>>,
        private val scope: CoroutineScope,
        private val listState: LazyListState,
        private val devicesOf: Map<Long, List<NotificationSource>>,
        private val selected: MutableState<NotificationEntry?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { NotificationsHeader() }
        lazyColumn.item {
            FilterPanelItem(
                    apps,
                    appSel,
                    appFilter,
                    types,
                    typeSel,
                    typeFilter,
                    devices,
                    deviceSel,
                    deviceFilter,
            )
        }
        if (shown.isEmpty()) {
            lazyColumn.item { NoLogsText(itemsState) }
        }
        // The jump button needs both sections to exist. Its fixed key must stay distinct from the
        // keys made by visibleKey and dismissedKey, since lazy-list keys must be unique.
        if (visible.isNotEmpty() && dismissed.isNotEmpty()) {
            lazyColumn.item(key = "jump-dismissed") { JumpToDismissedButton(scope, listState, visible) }
        }
        lazyColumn.items(
                count = visible.size,
                key = { idx -> visibleKey(visible[idx]) },
                contentType = { _ -> null },
        ) { idx ->
            val entry = visible[idx]
            // Each visible row gets its own DismissEntryAction bound to that entry.
            SwipeToDismiss(
                    onDismiss = DismissEntryAction(entry),
                    content = { EntryItem(entry, devicesOf, selected) },
            )
            HorizontalDivider()
        }
        // This is gated on shown rather than dismissed, so the divider is added whenever shown has
        // entries, even if dismissed is empty.
        if (shown.isNotEmpty()) {
            lazyColumn.item(key = "dismissed-divider") { DismissedDividerItem(dismissed) }
        }
        lazyColumn.items(
                count = dismissed.size,
                key = { idx -> dismissedKey(dismissed[idx]) },
                contentType = { _ -> null },
        ) { idx ->
            val entry = dismissed[idx]
            // Dismissed rows have no swipe. A tap runs SelectEntryAction, and an id missing from
            // devicesOf gives an empty device list through orEmpty.
            EntryContent(
                    entry = entry,
                    devices = devicesOf[entry.id].orEmpty(),
                    modifier =
                            Modifier.clickable(onClick = SelectEntryAction(entry, selected)),
            )
            HorizontalDivider()
        }
    }
}
