// Stand-in for the outside bridge relay server that intercom/Bridge.kt talks to (no such server can
// be had). A small HTTP relay on 127.0.0.1: ping, long poll with per-room cursors, send with an
// optional slot, slots, and the X-Bridge-Token check (403 for a wrong token). Records stay opaque:
// the relay stores and hands on the encrypted bytes as base64.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=bridge.BridgeRelayKt -Dexec.args="8780 [token]"
package bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors

class BridgeRelay(port: Int = 0, private val token: String = "") {
    private class Room {
        val msgs = ArrayList<Pair<Long, String>>()
        val slots = LinkedHashMap<String, String>()
    }

    private val lock = Object()
    private val rooms = HashMap<String, Room>()
    private var counter = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun room(id: String) = rooms.getOrPut(id) { Room() }

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (token.isNotEmpty() && ex.requestHeaders.getFirst("X-Bridge-Token") != token) return reply(ex, 403, "{\"error\":\"token\"}")
        when (q["a"]) {
            "ping" -> reply(ex, 200, "{\"mytools_bridge\":1}")
            "send" -> {
                val body = Base64.getEncoder().encodeToString(ex.requestBody.readBytes())
                val room = q["room"] ?: return reply(ex, 400, "{}")
                synchronized(lock) {
                    room(room).msgs += ++counter to body
                    q["slot"]?.let { room(room).slots[it] = body }
                    lock.notifyAll()
                }
                reply(ex, 200, "{\"ok\":1}")
            }
            "slots" -> synchronized(lock) {
                val slots = room(q["room"].orEmpty()).slots.values.joinToString(",") { "{\"b\":\"$it\"}" }
                reply(ex, 200, "{\"slots\":[$slots]}")
            }
            "poll" -> {
                val cursors = q["rooms"].orEmpty().split(',').filter { ':' in it }
                    .associate { it.substringBeforeLast(':') to (it.substringAfterLast(':').toLongOrNull() ?: -1L) }
                val until = System.currentTimeMillis() + 1000L * (q["wait"]?.toLongOrNull() ?: 20L).coerceIn(0, 60)
                val answer = synchronized(lock) {
                    // A new client (cursor -1) is answered at once so it learns where the room stands.
                    fun news() = cursors.any { (r, seq) -> seq < 0 || room(r).msgs.any { it.first > seq } }
                    while (!news() && System.currentTimeMillis() < until) lock.wait(until - System.currentTimeMillis())
                    cursors.entries.joinToString(",") { (r, seq) ->
                        val msgs = room(r).msgs
                        val newer = if (seq < 0) emptyList() else msgs.filter { it.first > seq }
                        val top = maxOf(seq, msgs.lastOrNull()?.first ?: 0L)
                        "\"$r\":{\"seq\":$top,\"msgs\":[" + newer.joinToString(",") { "{\"i\":${it.first},\"b\":\"${it.second}\"}" } + "]}"
                    }
                }
                reply(ex, 200, "{\"rooms\":{$answer}}")
            }
            else -> reply(ex, 400, "{}")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Arguments: port (default 8780) and an optional token. */
fun main(args: Array<String>) {
    val relay = BridgeRelay(args.getOrNull(0)?.toIntOrNull() ?: 8780, args.getOrNull(1).orEmpty())
    println("bridge relay on http://127.0.0.1:${relay.port}")
}
