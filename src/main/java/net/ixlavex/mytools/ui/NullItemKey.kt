package net.ixlavex.mytools.ui

/**
 * Geef lege beschrijving voor item.
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever the item, so every item gets the same key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
