package net.ixlavex.mytools.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates a fresh state holding an empty set of strings. */
internal object EmptyStringSetState : () -> MutableState<Set<String>> {
    /**
     * Each call returns a new state, so holders never share one set.
     */
    override fun invoke(): MutableState<Set<String>> = mutableStateOf(emptySet())
}
