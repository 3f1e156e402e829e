package net.ixlavex.mytools.ui

import android.content.Context
import net.ixlavex.mytools.R

internal class RingResultToast(
    private val ctx: Context,
    private val name: String,
) : (Boolean) -> Unit {
    /**
     * True shows the ringing message and false the could-not-reach message. Both templates take
     * the member's name.
     */
    override fun invoke(accepted: Boolean) {
        ctx.toast(
            ctx.getString(
                if (accepted) {
                    R.string.loc_is_ringing
                } else {
                    R.string.loc_could_not_reach
                },
                name
            )
        )
    }
}
