package net.ixlavex.mytools.intercom

/** Дані пейрингу: куди підключатись і з яким паролем. */
class PairingInfo(val password: String, val host: String, val port: Int, val name: String, val kind: String = "intercom")
