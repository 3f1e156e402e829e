/*
 * Turns the filter on by passing FilterEnabled to Prefs.update.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object EnableAll: () -> Unit {
    override fun invoke() = Prefs.update(FilterEnabled)
}
