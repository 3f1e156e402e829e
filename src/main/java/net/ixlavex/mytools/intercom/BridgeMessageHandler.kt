package net.ixlavex.mytools.intercom

import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations

/** Routes bridge messages: location messages to Locations, audio to the intercom when receiving is on. */
object BridgeMessageHandler : (Bridge.Message) -> Unit {
    override fun invoke(m: Bridge.Message) {

        // Unlisted types are ignored. Location types get only the header; audio also carries the
        // payload, and 86_400_000 ms is 24 hours.
        when (m.header.optString("t")) {
            "locreq", "locset", "locwho", "loc", "ring", "locinfo", "locstop", "locrelay" -> Locations.handle(m.header)
            "audio" -> if (Prefs.intercomReceive) Intercom.accept(Intercom.Packet(m.header, m.payload), 86_400_000L)
        }
    }
}
