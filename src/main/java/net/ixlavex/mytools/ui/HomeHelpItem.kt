/*
 * Draws the help entry of the home list. The composable invoke runs only with a LazyItemScope
 * receiver and passes help content, the modifier and onHelp into SectionCard.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeHelpItem(
    private val item: Modifier,
    private val onHelp: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Help.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // Arguments are positional: emoji, title, subtitle, gradient, modifier, then click
        // handler.
        SectionCard(
            "❓",
            stringResource(R.string.home_help_title),
            stringResource(R.string.home_help_subtitle),
            Gradients.help(),
            item,
            onHelp
        )
    }
}
