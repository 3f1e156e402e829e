/*
 * Delegates to Prefs.switchAll as a no-argument callback object.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object SwitchAllPrefs: () -> Unit {
    override fun invoke() = Prefs.switchAll()
}
