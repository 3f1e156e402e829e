/*
 * Draws the intercom entry of the home list, combining fixed intercom texts, emoji and gradient
 * with the caller's modifier and onIntercom handler.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeIntercomItem(
    private val item: Modifier,
    private val onIntercom: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Intercom.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // Both strings are looked up from resources during composition rather than being stored in
        // the class.
        SectionCard(
            "📡",
            stringResource(R.string.home_intercom_title),
            stringResource(R.string.home_intercom_subtitle),
            Gradients.intercom(),
            item,
            onIntercom
        )
    }
}
