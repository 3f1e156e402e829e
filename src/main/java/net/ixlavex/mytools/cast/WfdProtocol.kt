package net.ixlavex.mytools.cast

/** Wi-Fi Display ports and capability strings. */
const val RTSP_CONTROL_PORT = 7236
const val RTP_PORT = 15550
const val MICE_CONTROL_PORT = 7250
const val VIDEO_FORMATS = "38 00 01 1f 000000cb 15556aaa 00000aaa 00 0000 0000 00 none none"
const val AUDIO_CODECS = "LPCM 00000002 00, AAC 00000001 00"
const val CONTENT_PROTECTION = "none"

/** (table, bit) with width, height and fps. Table 0 is CEA, 1 VESA, 2 handheld. */
val WFD_MODES: List<WfdMode> = listOf(
    WfdMode(1, 28, 1920, 1200, 30),
    WfdMode(0, 7, 1920, 1080, 30),
    WfdMode(1, 26, 1680, 1050, 30),
    WfdMode(1, 24, 1680,  1024, 30),
    WfdMode(1, 22, 1600,  1200, 30),
    WfdMode(1, 20, 1600,  900, 30),
    WfdMode(1, 18, 1440,  900, 30),
    WfdMode(1, 16, 1400,  1050, 30),
    WfdMode(1, 13, 1366, 768, 60),
    WfdMode(1, 11, 1360, 768, 60),
    WfdMode(1, 14, 1280,  1024, 30),
    WfdMode(1, 9, 1280,  800, 60),
    WfdMode(1, 7, 1280,  768, 60),
    WfdMode(0, 6, 1280,  720, 60),  // true 720p
    WfdMode(1, 5, 1152,  864, 60),
    WfdMode(1, 3, 1024,  768, 60),
    WfdMode(2, 9, 960, 540, 60),
    WfdMode(2, 5, 864, 480, 60),
    WfdMode(2, 3, 854, 480, 60),
    WfdMode(2, 11, 848,  480, 60),
    WfdMode(2, 1, 800,  480, 60),
    WfdMode(1, 1, 800, 600, 60),
    WfdMode(0, 3, 720, 576, 50),    // CEA PAL
    WfdMode(0, 1, 720, 480, 60),    // CEA NTSC
    WfdMode(0, 0, 640, 480, 60),    // CEA VGA
    WfdMode(2, 7, 640, 360, 60),
)

/**
 * Returns null when no key matches, and videoFormats then advertises every mode.
 */
fun modeForKey(key: String?): WfdMode? = WFD_MODES.firstOrNull { it.key == key }

/**
 * The mode with the best coverage of the panel, taken in landscape; the larger area wins a tie.
 */
fun recommendedMode(panelWide: Int, panelHigh: Int): WfdMode {
    // Taken in landscape: a 1080x2400 panel gives wide 2400, high 1080.
    val wide = maxOf(panelWide, panelHigh)
    val high = minOf(panelWide, panelHigh)
    // The fallback applies only to an empty list.
    return WFD_MODES.maxWithOrNull(
        compareBy<WfdMode>({ it.coverage(wide, high) }, { it.width.toLong() * it.height })
    ) ?: WFD_MODES.first()
}

/**
 * The value of wfd-video-formats. A null mode advertises every mode, with 1080p30 as native.
 */
fun videoFormats(mode: WfdMode?): String {
    var ce = 0L; var dmt = 0L; var hh = 0L
    for (m in (mode?.let { listOf(it) } ?: WFD_MODES)) {
        // Each mode sets bit `bit` in its table's mask: (0, 6) gives ce = 0x40.
        val b = 1L shl m.bit
        when (m.table) { 0 -> ce = ce or b; 1 -> dmt = dmt or b; else -> hh = hh or b }
    }
    val m = mode ?: WFD_MODES.first { it.table == 0 && it.bit == 7 }
    // Native byte: bit index in the upper five bits, table in the lower three.
    val native = (m.bit shl 3) or m.table
    return "%02x 00 01 1f %08x %08x %08x 00 0000 0000 00 none none".format(native, ce, dmt, hh)
}
