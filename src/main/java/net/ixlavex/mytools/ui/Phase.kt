package net.ixlavex.mytools.ui

/** Stage of the voice recording flow. */
internal enum class Phase { Idle, Recording, Review }
