/*
 * Provides one shared instance whose behaviour comes wholly from GroupCrypto.
 */
package net.ixlavex.mytools.intercom

object SyncCrypto : GroupCrypto()
