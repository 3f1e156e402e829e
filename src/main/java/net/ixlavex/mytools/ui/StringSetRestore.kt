/*
 * Rebuilds a saved string list into a mutable set state, and duplicates in the list collapse.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StringSetRestore : (List<String>) -> MutableState<Set<String>> {
    override fun invoke(value: List<String>): MutableState<Set<String>> =
            mutableStateOf(value.toSet())
}
