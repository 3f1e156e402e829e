/*
 * No-argument callback that hands its ask state and false to setAskForeground, then asks for fine
 * and coarse location in one request.
 */
package net.ixlavex.mytools.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class ForegroundPermissionRequest(
    private val foregroundLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val askForegroundState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setAskForeground(askForegroundState, false)
        // Both permissions go in one launch, so the result maps each permission name to whether it
        // was granted.
        foregroundLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
    }
}
