// Stand-in server for the outside services the app talks to, on this machine's loopback: the
// update manifest and APK, model files, the text-backup upload and the chat-completions API that
// DeepSeek.kt calls. The app is pointed at it through its settings: backup_url,
// update_manifest_url, model_<id>_url and chat_api_url.
//
//   GET  /files/<name>        a file of the folder, with HTTP Range (206, 416)
//   GET  /app-release.json    release.json of the folder (versionCode, versionName, notes, apk)
//                             with apkUrl, sha256 and bytes computed from the APK it names
//   POST /backup              needs "Authorization: Bearer <backup token>"; keeps the body as
//                             uploads/<X-Date>-<n>.bin in the folder; 401 otherwise
//   POST /chat/completions    needs "Authorization: Bearer <api key>"; 401 otherwise, 429 past
//                             rateLimit requests a minute; answers with JSON built mechanically
//                             from the request's text, quoting its lines verbatim
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

/**
 * Serves every request through one root handler that logs it to requests, dispatches on method and
 * path, and turns any exception into a 500 carrying the exception text; the constructor binds the
 * loopback address and starts the server.
 */
class StandInServer(
    val folder: File,
    private val backupToken: String,
    private val apiKey: String,
    private val rateLimit: Int = 60,
    port: Int = 0,
) : Closeable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val chatTimes = ArrayList<Long>()
    /** One line per request: method, path and Range header. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { ex ->
            ex.use {
                requests += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Range") ?: ""}".trim()
                try {
                    val path = ex.requestURI.path
                    when {
                        ex.requestMethod == "GET" && path.startsWith("/files/") -> file(ex, File(folder, path.removePrefix("/files/")))
                        ex.requestMethod == "GET" && path == "/app-release.json" -> manifest(ex)
                        ex.requestMethod == "POST" && path == "/backup" -> backup(ex)
                        ex.requestMethod == "POST" && path == "/chat/completions" -> chat(ex)
                        else -> send(ex, 404, "not found")
                    }
                } catch (e: Exception) {
                    send(ex, 500, e.toString())
                }
            }
        }
        server.start()
    }

    val port: Int get() = server.address.port

    fun url(path: String) = "http://127.0.0.1:$port$path"

    override fun close() = server.stop(0)

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "text/plain; charset=utf-8") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile || !f.canonicalPath.startsWith(folder.canonicalPath)) return send(ex, 404, "not found")
        val size = f.length()
        // Only the bytes=from- and bytes=from-to forms match; a suffix range such as bytes=-500,
        // or a multi-range header, fails the regex and gets the whole file with 200, whereas HTTP
        // servers commonly answer a suffix range with the last bytes.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        var from = 0L
        var to = size - 1
        if (range != null) {
            from = range.groupValues[1].toLong()
            if (range.groupValues[2].isNotEmpty()) to = minOf(to, range.groupValues[2].toLong())
            if (from >= size || from > to) {
                ex.responseHeaders.set("Content-Range", "bytes */$size")
                return send(ex, 416, "")
            }
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$size")
        }
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val length = to - from + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (length == 0L) -1 else length)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buffer = ByteArray(65536)
            var left = length
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n); left -= n
            }
        }
    }

    private fun manifest(ex: HttpExchange) {
        val release = File(folder, "release.json").takeIf { it.isFile } ?: return send(ex, 404, "no release")
        val json = JsonParser.parseString(release.readText()).asJsonObject
        val apk = File(folder, json.remove("apk").asString)
        val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        json.addProperty("apkUrl", url("/files/${apk.name}"))
        json.addProperty("sha256", digest)
        json.addProperty("bytes", apk.length())
        send(ex, 200, json.toString(), "application/json")
    }

    private fun backup(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $backupToken") return send(ex, 401, "unauthorized")
        val body = ex.requestBody.readBytes()
        val dir = File(folder, "uploads").apply { mkdirs() }
        val day = ex.requestHeaders.getFirst("X-Date") ?: "unknown"
        synchronized(this) { File(dir, "$day-${dir.list()!!.size}.bin").writeBytes(body) }
        send(ex, 200, "{\"ok\":true}", "application/json")
    }

    private fun chat(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return send(ex, 401, "{\"error\":{\"message\":\"Authentication Fails\"}}", "application/json")
        }
        val limited = synchronized(chatTimes) {
            val now = System.currentTimeMillis()
            chatTimes.removeAll { it < now - 60_000 }
            (chatTimes.size >= rateLimit).also { if (!it) chatTimes += now }
        }
        if (limited) return send(ex, 429, "{\"error\":{\"message\":\"Rate limit reached\"}}", "application/json")
        // Only messages is read, so the model and other request fields are ignored, and the answer
        // depends on just the first and last message contents, unlike the real chat-completions
        // API.
        val messages = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject.getAsJsonArray("messages")
        val system = messages[0].asJsonObject["content"].asString
        val user = messages[messages.size() - 1].asJsonObject["content"].asString
        val content = when {
            system.startsWith("只列出") -> gson.toJson(CALLINGS.filter { it in user })
            system.startsWith("根据以下分段摘要") -> gson.toJson(mapOf("summary" to user.lines().filter { it.isNotBlank() }.joinToString("；").take(150)))
            system.contains("\"decisions\"") -> block(user)
            else -> "OK"
        }
        // The reply carries only choices, while the real API also returns fields such as id, model
        // and usage.
        val reply = JsonObject().apply {
            add("choices", gson.toJsonTree(listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop"))))
        }
        send(ex, 200, reply.toString(), "application/json")
    }

    /** The 本段 part's tagged lines: a summary cut from them, and decisions and todos quoting them. */
    private fun block(user: String): String {
        val part = user.substringAfter("本段：\n").substringBefore("\n后一段上下文：")
        val lines = part.lines().mapNotNull { Regex("^\\[(\\d+) [^]]*] (.*)$").matchEntire(it)?.destructured }
        fun item(id: String, text: String) = mapOf("text" to text, "owner" to "", "deadline" to "", "quote" to text,
            "source_range" to mapOf("segment_ids" to listOf(id.toLong())))
        return gson.toJson(mapOf(
            "summary" to lines.joinToString("；") { it.component2() }.take(150),
            "decisions" to lines.filter { (_, t) -> DECISION.any { it in t } }.map { (id, t) -> item(id, t) },
            "todos" to lines.filter { (_, t) -> TODO.any { it in t } }.map { (id, t) -> item(id, t) },
            "source_range" to mapOf("segment_ids" to lines.map { it.component1().toLong() }),
        ))
    }

    companion object {
        private val CALLINGS = listOf("爸爸", "妈妈", "老板", "老师", "医生", "哥哥", "姐姐", "弟弟", "妹妹", "爷爷", "奶奶", "老公", "老婆", "经理")
        private val DECISION = listOf("决定", "确定", "定了", "同意")
        private val TODO = listOf("记得", "需要", "要交", "负责", "之前")

        /** Runs the server: folder, port, backup token, API key. */
        @JvmStatic fun main(args: Array<String>) {
            val server = StandInServer(File(args.getOrElse(0) { "." }), args.getOrElse(2) { "backup-token" }, args.getOrElse(3) { "api-key" }, port = args.getOrElse(1) { "8787" }.toInt())
            println("stand-in server on ${server.url("/")} serving ${server.folder.absolutePath}")
        }
    }
}
