/*
 * Returns a copy of the filter state with enabled true; other fields stay unchanged.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.FilterState

object FilterEnabled: (FilterState) -> FilterState {
    override fun invoke(f: FilterState) = f.copy(enabled = true)
}
