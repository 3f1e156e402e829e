package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

class TypeToggleUpdate(private val checked: Boolean, private val type: String) :
    (FilterState) -> FilterState {
        /**
         * Checked removes type from defaultOff, unchecked adds it; other fields stay unchanged.
         */
        override fun invoke(state: FilterState) = state.copy(
            defaultOff = if (checked) {
                state.defaultOff.minus(type)
            } else state.defaultOff.plus(type)
        )
    }
