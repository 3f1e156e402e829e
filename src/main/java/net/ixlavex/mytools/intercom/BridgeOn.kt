package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs

/** Tells whether the bridge is switched on in the preferences. */
object BridgeOn : () -> Boolean {
    /**
     * Reports the switch only; whether the bridge is needed is BridgeWanted.
     */
    override fun invoke(): Boolean = Prefs.intercomBridgeOn
}
