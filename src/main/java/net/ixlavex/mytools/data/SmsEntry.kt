package net.ixlavex.mytools.data

/**
 * Equality and hashing cover all four fields, including id.
 */
data class SmsEntry(
  val id: Long = 0,
  val sender: String,
  val ts: Long,
  val body: String
)
