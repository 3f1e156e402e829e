/*
 * Returns a quarter of the total, so 400 gives 100.
 */
package net.ixlavex.mytools.ui

internal object SwipeThreshold : (Float) -> Float {
    override fun invoke(total: Float): Float = total * 0.25f
}
