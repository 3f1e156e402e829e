package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object TypeToggleHandler : (String, Boolean) -> Unit {
    /**
     * Arguments arrive as (na, checked) but TypeToggleUpdate takes (checked, na).
     */
    override fun invoke(na: String, checked: Boolean) = Prefs.update(TypeToggleUpdate(checked, na))
}
