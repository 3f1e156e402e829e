/*
 * Draws the settings entry of the home list, feeding the gear emoji, settings texts and gradient,
 * plus the caller's modifier and onSettings, into SectionCard.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeSettingsItem(
    private val item: Modifier,
    private val onSettings: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Settings.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // Strings come from resources at composition time rather than being kept in the class.
        SectionCard(
            "⚙️",
            stringResource(R.string.home_settings_title),
            stringResource(R.string.home_settings_subtitle),
            Gradients.settings(),
            item,
            onSettings
        )
    }
}
