package net.ixlavex.mytools.ui

/** A named, coloured location with its accuracy. */
internal class Pin(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val color: Int
)
