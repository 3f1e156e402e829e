/*
 * Returned from a disposable effect, so leaving the composition reconfigures the intercom with the
 * held context.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import net.ixlavex.mytools.intercom.Intercom

internal class IntercomReconfigureOnDispose(private val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        Intercom.reconfigure(ctx)
    }
}
