package net.ixlavex.mytools.ui

/**
 * Sleutelgever voor gesprekkenlijst.
 */
class ItemKeyAt(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be within items, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
