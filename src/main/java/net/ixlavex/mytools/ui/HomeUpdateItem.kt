/*
 * Places the update card into a lazy list item by handing the stored modifier to UpdateCard. No
 * callback is held.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class HomeUpdateItem(
    private val item: Modifier
) {

    @Composable
    /**
     * Рисует/обрабатывает Update.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        UpdateCard(item)
    }
}
