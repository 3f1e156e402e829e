/*
 * Returns a copy of the filter state with enabled false; other fields stay unchanged.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

object FilterDisabled: (FilterState) -> FilterState {
    override fun invoke(f: FilterState) = f.copy(enabled = false)
}
