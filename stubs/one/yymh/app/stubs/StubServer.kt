/*
 * Stand-in for every server the app reaches (the API, its connection files, the DoH resolvers, the
 * image CDN, the stats endpoint and the payment gateway): one HTTPS listener on 127.0.0.1:443 in
 * the JVM that runs the app. The tests and the start command start it; settings, not code, point
 * the app at it: -Djdk.net.hosts.file=stubs/hosts and a trust store holding the certificate the
 * build makes (-Dstub.keyStore is its key store). Conscrypt provides the TLS, since under
 * Robolectric it is the JVM's first security provider.
 */
package one.yymh.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt
import org.json.JSONObject

/** One request as the handlers see it: host, path with single slashes, query, form and files. */
class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val files: Map<String, Pair<String, ByteArray>>,
    val token: String?,
) {
    fun param(name: String): String = form[name] ?: query[name].orEmpty()
    fun int(name: String): Int = param(name).trim().toIntOrNull() ?: 0
}

/** What a handler answers: a status, a content type and the body. */
class StubResponse(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        fun json(o: JSONObject, status: Int = 200) = StubResponse(status, "application/json; charset=utf-8", o.toString().toByteArray())
        fun html(text: String) = StubResponse(200, "text/html; charset=utf-8", text.toByteArray())
        fun png(bytes: ByteArray) = StubResponse(200, "image/png", bytes)
    }
}

class StubServer private constructor(val api: StubApi, private val server: HttpsServer) : AutoCloseable {
    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    companion object {
        /** Starts the replacement with fresh state from seed.json; close() frees the port. */
        fun start(): StubServer {
            val password = System.getProperty("stub.keyStorePassword", "changeit").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply {
                FileInputStream(System.getProperty("stub.keyStore") ?: error("run with -Dstub.keyStore=...")).use { load(it, password) }
            }
            val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }
            val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(keys.keyManagers, null, null) }
            val names = readHosts(File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts"))
            val api = StubApi(Seed.load())
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 64)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-https").apply { isDaemon = true } }
            server.createContext("/") { exchange -> serve(exchange, api, names) }
            server.start()
            return StubServer(api, server)
        }

        private fun readHosts(file: File): Map<String, InetAddress> = buildMap {
            file.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                val parts = line.split(Regex("\\s+"))
                parts.drop(1).forEach { put(it.lowercase(), InetAddress.getByName(parts[0])) }
            }
        }

        private fun serve(exchange: HttpExchange, api: StubApi, names: Map<String, InetAddress>) {
            try {
                val uri = exchange.requestURI
                // "//api/x" reaches HttpServer as authority "api" and path "/x": rebuild what was sent.
                val raw = if (uri.scheme == null && uri.rawAuthority != null) "//" + uri.rawAuthority + (uri.rawPath ?: "") else uri.rawPath ?: "/"
                val path = raw.replace(Regex("/+"), "/")
                val body = exchange.requestBody.readBytes()
                val response = if (path == "/dns-query") {
                    doh(exchange.requestMethod, uri.rawQuery, body, names)
                } else {
                    val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
                    val (form, files) = when {
                        type.startsWith("multipart/form-data") -> multipart(body, type.substringAfter("boundary=").trim('"'))
                        else -> decode(String(body, Charsets.UTF_8)) to emptyMap()
                    }
                    val request = StubRequest(
                        exchange.requestMethod,
                        exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(),
                        path,
                        decode(uri.rawQuery.orEmpty()),
                        form,
                        files,
                        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
                    )
                    api.handle(request)
                }
                exchange.responseHeaders.set("Content-Type", response.type)
                exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
                if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            } catch (t: Throwable) {
                t.printStackTrace()
                runCatching { exchange.sendResponseHeaders(500, -1) }
            } finally {
                exchange.close()
            }
        }

        private fun decode(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

        /** Splits a multipart body into its text fields and its files (name to file name and bytes). */
        private fun multipart(body: ByteArray, boundary: String): Pair<Map<String, String>, Map<String, Pair<String, ByteArray>>> {
            val form = mutableMapOf<String, String>()
            val files = mutableMapOf<String, Pair<String, ByteArray>>()
            val text = String(body, Charsets.ISO_8859_1)
            text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { part ->
                val head = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val bytes = content.toByteArray(Charsets.ISO_8859_1)
                if (fileName != null) files[name] = fileName to bytes else form[name] = String(bytes, Charsets.UTF_8)
            }
            return form to files
        }

        /** RFC 8484: an A record for a known name, no answer for other types, NXDOMAIN otherwise. */
        private fun doh(method: String, query: String?, body: ByteArray, names: Map<String, InetAddress>): StubResponse {
            val message = if (method == "GET") {
                query.orEmpty().split('&').firstOrNull { it.startsWith("dns=") }?.let { Base64.getUrlDecoder().decode(it.substring(4)) }
            } else body
            if (message == null || message.size < 12) return StubResponse(400, "text/plain", "no dns query".toByteArray())
            var pos = 12
            val labels = mutableListOf<String>()
            while (true) {
                val len = message[pos].toInt() and 0xff
                pos++
                if (len == 0) break
                labels += String(message, pos, len, Charsets.US_ASCII)
                pos += len
            }
            val type = ByteBuffer.wrap(message).getShort(pos).toInt() and 0xffff
            val question = message.copyOfRange(12, pos + 4)
            val known = names[labels.joinToString(".").lowercase()]
            val answer = known?.address?.takeIf { type == 1 && it.size == 4 }
            val rcode = if (known == null) 3 else 0
            val out = ByteBuffer.allocate(12 + question.size + if (answer != null) 16 else 0)
            out.put(message, 0, 2)
            out.putShort((0x8180 or rcode).toShort())
            out.putShort(1).putShort(if (answer != null) 1 else 0).putShort(0).putShort(0)
            out.put(question)
            if (answer != null) out.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4).put(answer)
            return StubResponse(200, "application/dns-message", out.array())
        }
    }
}
