// Stand-in for the app's update server (outside code, not part of the app): serves the newest
// version's description as /latest.json and the file itself, over plain HTTP on this machine.
package net.ixlavex.mytools.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * The description (size and SHA-256) is taken from the file when the server starts; the file is
 * read again on every request, so a file replaced later no longer matches what was described.
 */
class UpdateServer(private val file: File, versionCode: Long, versionName: String, port: Int) {
    private val description = """{"versionCode": $versionCode, "versionName": "$versionName", "size": ${file.length()},""" +
        """ "sha256": "${MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }}",""" +
        """ "url": "${file.name}"}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/latest.json" -> description.toByteArray()
                "/" + file.name -> if (file.isFile) file.readBytes() else null
                else -> null
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/** Arguments: the file to offer, its versionCode and versionName, and the port (8765 if left out). */
fun main(args: Array<String>) {
    UpdateServer(File(args[0]), args[1].toLong(), args[2], args.getOrNull(3)?.toInt() ?: 8765)
    println("Update stand-in on http://127.0.0.1:${args.getOrNull(3) ?: 8765}/latest.json")
}
