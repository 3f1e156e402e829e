/*
 * Renders a DismissedDivider from the dismissed list's size alone; an empty list passes zero.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.ixlavex.mytools.data.NotificationEntry

@Composable
internal fun LazyItemScope.DismissedDividerItem(dismissed: List<NotificationEntry>) {
    DismissedDivider(dismissed.size)
}
