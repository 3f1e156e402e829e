/*
 * Pairs a row identifier with a Locations.Seen value that may be null.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.location.Locations

internal class ListRow(val id: String, val seen: Locations.Seen?)
