package net.ixlavex.mytools.intercom

/** Group crypto instance used by the intercom. */
object IntercomCrypto : GroupCrypto()
