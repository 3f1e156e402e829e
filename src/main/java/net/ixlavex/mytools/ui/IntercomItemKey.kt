/*
 * Looks up the peer at an index and returns key's result for it.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.intercom.Peer

class IntercomItemKey(private val key: (Peer) -> Any, private val items: List<Peer>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
