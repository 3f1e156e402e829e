/*
 * No-argument callback that records the requested kind, then checks whether foreground location is
 * already held. If it is, it calls switchOn with the notification launcher and background ask
 * state; if not, it passes true to setAskForeground.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.ixlavex.mytools.location.Locations

class LocationPermissionCheck(
    private val requested: String,
    private val ctx: Context,
    private val pendingKindState: MutableState<String>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val askBackgroundState: MutableState<Boolean>,
    private val askForegroundState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This runs before the check, so the pending kind is set on both branches.
        setPendingKind(pendingKindState, requested)
        if (Locations.hasForeground(ctx)) {
            switchOn(ctx, notificationPermission, askBackgroundState, requested)
        } else {
            setAskForeground(askForegroundState, true)
        }
    }
}
