package net.ixlavex.mytools.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Equality and hashing cover all four fields, including id.
 */
@Entity(tableName = "sms")
data class SmsEntry(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val sender: String,
  val ts: Long,
  val body: String
)
