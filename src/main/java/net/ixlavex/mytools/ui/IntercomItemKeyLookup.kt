package net.ixlavex.mytools.ui

// Maps a list index to the key of the item at that index.
class IntercomItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
