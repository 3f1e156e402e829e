/*
 * Turns the filter off by passing FilterDisabled to Prefs.update.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object DisableAll: () -> Unit {
    override fun invoke() = Prefs.update(FilterDisabled)
}
