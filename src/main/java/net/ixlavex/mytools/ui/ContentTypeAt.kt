/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package net.ixlavex.mytools.ui

/**
 * Inhoudbeschrijving voor gesprekkenlijst.
 */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
