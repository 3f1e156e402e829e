package net.ixlavex.mytools.ui

/**
 * Private to this file, so no other file can reference these states.
 */
private enum class Lamp { Off, On, Problem }
