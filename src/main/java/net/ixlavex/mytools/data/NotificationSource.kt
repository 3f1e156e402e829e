package net.ixlavex.mytools.data

import androidx.room.Entity

/** One device that shows (or showed, while [present] is false) the notification [entryId]. */
@Entity(tableName = "notification_sources", primaryKeys = ["entryId", "deviceId"])
data class NotificationSource(
    val entryId: Long,
    val deviceId: String,
    val deviceName: String,
    val present: Boolean,
    val updatedAt: Long,
)
