package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object TypeToggleHandler : (String, Boolean) -> Unit {
    /**
     * Arguments arrive as (type, checked) but TypeToggleUpdate takes (checked, type).
     */
    override fun invoke(type: String, checked: Boolean) = Prefs.update(TypeToggleUpdate(checked, type))
}
