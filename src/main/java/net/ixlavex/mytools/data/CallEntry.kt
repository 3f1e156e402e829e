package net.ixlavex.mytools.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One call, in or out. [audioPath] is the path of the call's recording, or
 * null when nothing was recorded.
 */
@Entity(tableName = "calls")
data class CallEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val number: String,
    val direction: String,
    val ts: Long,
    val durationSec: Long,
    val audioPath: String?
)
