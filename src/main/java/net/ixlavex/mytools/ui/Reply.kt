package net.ixlavex.mytools.ui

/** Where to send a reply: the target device and a way to send to it. */
class Reply(val device: String?, val send: (String) -> Boolean)
