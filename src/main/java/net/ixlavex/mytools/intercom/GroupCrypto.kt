/*
 * Turns a shared password into an AES key and two derived identifiers, then seals and opens byte
 * messages with AES-GCM. configure must run first, because slotId, encrypt and decrypt return null
 * while no key is set. A blank password clears the key and both identifiers. The fields are
 * volatile so other threads see the latest configuration.
 */
package net.ixlavex.mytools.intercom

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

open class GroupCrypto {
    private companion object {
        const val NONCE = 12
        const val TAG_BITS = 128
    }

    private val random = SecureRandom()

    @Volatile
    private var key: SecretKeySpec? = null

    @Volatile
    var groupTag: String = ""
        private set

    @Volatile
    var roomId: String = ""
        private set

    val configured: Boolean get() = key != null

    /** 配口令；空口令 → 未配置 */
    fun configure(password: String?) {
        if (password.isNullOrBlank()) {
            key = null
            groupTag = ""
            roomId = ""
            return
        }
        // The fixed salt makes every device with the same password derive the same 256-bit key.
        val salt = "mytools-intercom-v1".toByteArray()
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val ks = f.generateSecret(PBEKeySpec(password.toCharArray(), salt, 50_000, 256))
        val k = ks.encoded
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(k, "HmacSHA256"))
        }
        // Both identifiers are HMAC outputs under the key, so they match across devices without
        // exposing it: groupTag is 6 bytes as 12 hex chars, and roomId is 16 bytes as 32.
        val tag = mac.doFinal("group".toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        roomId = mac.doFinal("bridge-room".toByteArray()).take(16).joinToString("") { "%02x".format(it) }
        key = SecretKeySpec(k, "AES")
        groupTag = tag
    }

    /** 派生槽位名：同口令下，同一设备每次得到同一槽 */
    fun slotId(deviceId: String): String? {
        val k = key ?: return null
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(k.encoded, "HmacSHA256"))
        val out = mac.doFinal("slot:$deviceId".toByteArray())
        return out.take(16).joinToString("") { "%02x".format(it) }
    }

    fun encrypt(plain: ByteArray): ByteArray? {
        val k = key ?: return null
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(TAG_BITS, nonce))
        // Output is the 12-byte random nonce followed by the ciphertext and its 16-byte tag, so 5
        // plain bytes give 33 bytes.
        return nonce + c.doFinal(plain)
    }

    fun decrypt(data: ByteArray): ByteArray? {
        val k = key ?: return null
        // Rejects anything under 28 bytes, the size of the nonce plus the tag alone.
        if (data.size < NONCE + TAG_BITS / 8) return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, data, 0, NONCE))
            c.doFinal(data, NONCE, data.size - NONCE)
        } catch (_: Exception) {
            null // 口令错 / 被篡改 → 丢弃
        }
    }
}
