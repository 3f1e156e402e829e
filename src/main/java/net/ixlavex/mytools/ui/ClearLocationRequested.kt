/*
 * Singleton no-argument callback that clears the stored Prefs.locationRequested value.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.Prefs

object ClearLocationRequested : () -> Unit {
    override fun invoke() {
        Prefs.locationRequested = ""
    }
}
