/*
 * Looks up the peer at an index and returns contentType's result for it.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.intercom.Peer

class IntercomItemContentType(private val contentType: (Peer) -> Any?, private val items: List<Peer>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
