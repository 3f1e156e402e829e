package net.ixlavex.mytools.intercom

/** Shortens a string to its first eight characters. */
object FirstEight : (String) -> CharSequence {
    /**
     * Strings shorter than eight characters come back whole; take never throws.
     */
    override fun invoke(text: String): CharSequence = text.take(8)
}
