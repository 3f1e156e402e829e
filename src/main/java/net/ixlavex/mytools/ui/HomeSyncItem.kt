/*
 * Draws the sync entry of the home list, giving SectionCard the sync emoji, the sync title and
 * subtitle, the sync gradient, the stored modifier and onSync.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeSyncItem(
    private val item: Modifier,
    private val onSync: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Sync.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // This can only be called where a LazyItemScope receiver is in scope.
        SectionCard(
            "🔄",
            stringResource(R.string.home_sync_title),
            stringResource(R.string.home_sync_subtitle),
            Gradients.sync(),
            item,
            onSync
        )
    }
}
