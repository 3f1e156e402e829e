/*
 * No-argument callback that first hands its ask state and false to setAskBackground, then requests
 * background location permission.
 */
package net.ixlavex.mytools.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class BackgroundPermissionRequest(
    private val backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askBackgroundState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setAskBackground(askBackgroundState, false)
        // The launcher takes one permission name and reports a single Boolean result.
        backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}
