/*
 * Gives each dismissed entry a list key of "d" plus its id, so it never equals visibleKey's "v"
 * key for the same id.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry

internal val dismissedKey: (NotificationEntry) -> Any = { "d${it.id}" }
