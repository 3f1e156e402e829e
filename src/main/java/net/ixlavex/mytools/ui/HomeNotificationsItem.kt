/*
 * Draws the notifications entry of the home list, handing the bell emoji, notifications title and
 * subtitle, its gradient, the modifier and onNotifications to SectionCard.
 */
package net.ixlavex.mytools.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeNotificationsItem(
    private val item: Modifier,
    private val onNotifications: () -> Unit
) {

    @Composable
    /**
     * Рисует/обрабатывает Notifications.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // The class keeps nothing beyond its two constructor values, so every recomposition passes
        // SectionCard the same arguments for the same inputs.
        SectionCard(
            "🔔",
            stringResource(R.string.home_notifications_title),
            stringResource(R.string.home_notifications_subtitle),
            Gradients.notifications(),
            item,
            onNotifications
        )
    }
}
