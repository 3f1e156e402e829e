package net.ixlavex.mytools.cast

/**
 * One video mode, identified by its table and its bit within that table's
 * bitmap; bits repeat across tables, which is why selecting one needs them both.
 */
data class WfdMode(
    val table: Int,
    val bit: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
) {
    val label: String get() = "$width × $height · $fps fps"

    /** table and bit as one string */
    val key: String get() = "$table:$bit"

    /** Pixel area the mode covers when scaled to fit the panel whole. */
    fun coverage(panelWide: Int, panelHigh: Int): Long {
        // The smaller ratio keeps the whole mode on the panel: 1280 × 720 on 1920 × 1200 scales by
        // 1.5 to 1920 × 1080, covering 2073600.
        val scale = minOf(panelWide.toDouble() / width, panelHigh.toDouble() / height)
        // Each side is truncated before multiplying.
        return (width * scale).toLong() * (height * scale).toLong()
    }
}
