/*
 * Returned as a DisposableEffect result, so disposal calls Intercom.reconfigure with the held
 * Context.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import net.ixlavex.mytools.intercom.Intercom

class SyncSettingsDisposable(
    private val ctx: Context
) : DisposableEffectResult {

    override fun dispose() {
        Intercom.reconfigure(ctx)
    }
}
