/*
 * Turns the current value of a string-set state into a list, the form StringSetRestore reads back
 * into a set.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaverScope

internal object StringSetSave : (SaverScope, MutableState<Set<String>>) -> List<String> {
    override fun invoke(
            scope: SaverScope,
            state: MutableState<Set<String>>,
    ): List<String> = state.value.toList()
}
