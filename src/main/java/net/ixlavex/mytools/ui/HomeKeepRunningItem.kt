/*
 * Places the keep-running cards into a lazy list item by passing the stored modifier to
 * KeepRunningCards. No click handler is held here.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class HomeKeepRunningItem(
    private val item: Modifier
) {

    @Composable
    /**
     * Рисует/обрабатывает Keep running.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        KeepRunningCards(item)
    }
}
