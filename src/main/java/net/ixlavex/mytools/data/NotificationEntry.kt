package net.ixlavex.mytools.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One logged notification or toast. [fp] is the device-independent fingerprint of its content;
 * [dismissedAt] is 0 while it still shows, [openedAt] is 0 until it was opened.
 */
@Entity(tableName = "notifications")
data class NotificationEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val pkg: String,
    val appName: String,
    val type: String,
    val title: String,
    val text: String,
    val ts: Long,
    val fp: String = "",
    val openedAt: Long = 0,
    val dismissedAt: Long = 0,
    val dismissedBy: String = "",
)
