/*
 * Ignores its argument and returns null for any input.
 */
package net.ixlavex.mytools.ui

object IntercomItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
