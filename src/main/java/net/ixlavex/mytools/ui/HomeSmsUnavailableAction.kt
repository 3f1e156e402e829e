/*
 * Puts the SMS section title into a shared MutableState, so composables reading that state
 * recompose with the new text.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R

class HomeSmsUnavailableAction(
    private val ctx: Context,
    private val unavailable: MutableState<String>
) {

    /**
     * Записывает название раздела SMS в состояние недоступности.
     */
    operator fun invoke() {
        // getString resolves the title each time this runs.
        unavailable.value = ctx.getString(R.string.home_sms_title)
    }
}
