/*
 * Copies the width of each size it receives into the shared float state, as a Float.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class SwipeWidthListener(
        private val widthPx: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        widthPx.floatValue = size.width.toFloat()
    }
}
