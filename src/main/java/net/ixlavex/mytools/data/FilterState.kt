package net.ixlavex.mytools.data

/**
 * Which notifications get logged. A type is selected unless it is in the app's [appOff]
 * set, or in [defaultOff] when the app has none. [excludeSelected] inverts this: the
 * selected types are then the ones dropped. [devicesOff] lists devices not accepted. While
 * [enabled] is false nothing is logged.
 */
data class FilterState(
    val excludeSelected: Boolean = false,
    val defaultOff: Set<String> = setOf("Ongoing"),
    val appOff: Map<String, Set<String>> = emptyMap(),
    val devicesOff: Set<String> = emptySet(),
    val enabled: Boolean = true,
) {
    /**
     * An app entry replaces defaultOff entirely. An empty set there selects every type, including
     * "Ongoing".
     */
    fun offTypes(pkg: String): Set<String> = appOff[pkg] ?: defaultOff
    fun isSelected(pkg: String, type: String) = type !in offTypes(pkg)
    /**
     * This is an XOR. Normally only selected types are logged. With excludeSelected they are the
     * ones dropped, so "Ongoing" is then logged by default.
     */
    fun shouldLog(pkg: String, type: String) = enabled && isSelected(pkg, type) != excludeSelected
    fun acceptsDevice(id: String) = id !in devicesOff
}
