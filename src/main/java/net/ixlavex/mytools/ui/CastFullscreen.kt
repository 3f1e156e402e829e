package net.ixlavex.mytools.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the cast video fills the screen; Root hides the toolbar while it does. */
object CastFullscreen {
    val on = MutableStateFlow(false)
}
