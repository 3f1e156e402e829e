/*
 * Draws the SMS entry of the home list. Its composable invoke needs a LazyItemScope receiver and
 * passes the speech-bubble emoji, SMS title and subtitle, the SMS gradient, the modifier and onSms
 * to SectionCard.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.ixlavex.mytools.R

class HomeSmsItem(
    private val item: Modifier,
    private val onSms: () -> Unit,
    private val ctx: Context,
    private val unavailable: MutableState<String>
) {

    @Composable
    /**
     * Рисует/обрабатывает SMS.
     * @receiver LazyItemScope
     */
    operator fun LazyItemScope.invoke() {
        // Arguments are positional, so reordering them changes which value SectionCard receives.
        SectionCard(
            "💬",
            stringResource(R.string.home_sms_title),
            stringResource(R.string.home_sms_subtitle),
            Gradients.sms(),
            item,
            onSms,
        )
    }
}
