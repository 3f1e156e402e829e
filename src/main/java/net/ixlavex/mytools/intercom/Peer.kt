/*
 * Immutable record describing a peer endpoint; manual and both bridge flags default to false.
 */
package net.ixlavex.mytools.intercom

data class Peer(
    val key: String,
    val id: String?,
    val name: String,
    val host: String,
    val port: Int,
    val online: Boolean,
    val manual: Boolean = false,
    val bridge: Boolean = false,
    val alsoBridge: Boolean = false
)
