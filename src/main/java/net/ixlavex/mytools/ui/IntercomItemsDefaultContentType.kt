package net.ixlavex.mytools.ui

// Default content type for list items: none.
class IntercomItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
