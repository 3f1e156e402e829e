/*
 * Suspending helper that looks up NotificationLogService.liveOf by the entry's fp.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.NotificationEntry
import net.ixlavex.mytools.service.NotificationLogService

suspend fun liveOfEntry(entry: NotificationEntry) = NotificationLogService.liveOf(entry.fp)
