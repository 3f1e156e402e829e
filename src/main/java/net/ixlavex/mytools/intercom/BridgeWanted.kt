package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations

/** Tells whether the bridge is needed, either for receiving intercom audio or for locations. */
object BridgeWanted : () -> Boolean {
    /**
     * Short-circuits: Locations.wantsBridge is not read while receiving is on.
     */
    override fun invoke(): Boolean = Prefs.intercomReceive || Locations.wantsBridge
}
