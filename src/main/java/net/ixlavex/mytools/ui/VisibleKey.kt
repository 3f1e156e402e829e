/*
 * Gives each visible entry a list key of "v" plus its id, keeping it apart from dismissedKey's "d"
 * keys.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry

internal val visibleKey: (NotificationEntry) -> Any = { "v${it.id}" }
