package net.ixlavex.mytools.ui

/** A titled group of blocks. */
internal class Section(val emoji: String, val title: Int, val blocks: List<Block>)
