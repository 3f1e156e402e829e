/*
 * Room row for one intercom message, with its peer, direction, time, duration and audio file path.
 */
package net.ixlavex.mytools.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class IntercomMessage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val peerKey: String,
    val peerName: String,
    val direction: String,
    val ts: Long,
    val durationMs: Long,
    val audioPath: String,
)
