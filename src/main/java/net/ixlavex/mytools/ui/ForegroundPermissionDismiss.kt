/*
 * No-argument callback handing its held foreground ask state and false to setAskForeground.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class ForegroundPermissionDismiss(private val askForegroundState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setAskForeground(askForegroundState, false)
    }
}
