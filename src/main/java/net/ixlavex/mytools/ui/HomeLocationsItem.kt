/*
 * Draws the locations entry of the home list. The composable invoke, usable only inside a
 * LazyItemScope, supplies the pin emoji, locations texts and gradient to SectionCard.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeLocationsItem(
    private val item: Modifier,
    private val onLocations: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Locations.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // The stored modifier and onLocations go in fifth and sixth position.
        SectionCard(
            "📍",
            stringResource(R.string.home_locations_title),
            stringResource(R.string.home_locations_subtitle),
            Gradients.locations(),
            item,
            onLocations
        )
    }
}
