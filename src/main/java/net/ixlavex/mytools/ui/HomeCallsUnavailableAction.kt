package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.R

class HomeCallsUnavailableAction(
    private val ctx: Context,
    private val unavailable: MutableState<String>
) {

    /**
     * Записывает сообщение о недоступной записи звонков в состояние недоступности.
     */
    operator fun invoke() {
        // Stores a dedicated call-recording message, not the card title used by HomeCallsItem.
        unavailable.value = ctx.getString(R.string.home_unavailable_call_recording)
    }
}
