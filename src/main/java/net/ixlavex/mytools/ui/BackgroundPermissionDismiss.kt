/*
 * No-argument callback handing its held ask state and false to setAskBackground.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class BackgroundPermissionDismiss(private val askBackgroundState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setAskBackground(askBackgroundState, false)
    }
}
