package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

class TypeToggleUpdate(private val checked: Boolean, private val na: String) :
    (FilterState) -> FilterState {
        /**
         * Checked removes na from defaultOff, unchecked adds it; other fields stay unchanged.
         */
        override fun invoke(f: FilterState) = f.copy(
            defaultOff = if (checked) {
                f.defaultOff.minus(na)
            } else f.defaultOff.plus(na)
        )
    }
