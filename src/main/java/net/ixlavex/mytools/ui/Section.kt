package net.ixlavex.mytools.ui

/** A titled group of blocks. */
internal class Section(val emoji: String, val title: Int, val blocks: List<Block>)

/** One piece of a help section; every text is a string resource id. */
internal sealed interface Block {
    class Para(val text: Int) : Block
    class Heading(val text: Int) : Block
    class Bullet(val lead: Int?, val text: Int) : Block
    class Link(val label: Int, val url: String) : Block
}
