/*
 * Draws the calls entry of the home list by feeding fixed calls content, the caller's modifier and
 * its click handler into SectionCard.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeCallsItem(
    private val item: Modifier,
    private val onCalls: () -> Unit,
    private val ctx: Context,
    private val unavailable: MutableState<String>
) {

    @Composable
    /**
     * Рисует/обрабатывает Calls.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // Arguments reach SectionCard by position, so their order must match its parameters.
        // stringResource resolves both texts during composition.
        SectionCard(
            "📞",
            stringResource(R.string.home_calls_title),
            stringResource(R.string.home_calls_subtitle),
            Gradients.calls(),
            item,
            onCalls,
        )
    }
}
