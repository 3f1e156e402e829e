/*
 * Callback that flips a shared expanded flag, the one FilterArrow reads.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState

class ToggleExpanded(private val expanded: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        expanded.value = !expanded.value
    }
}
