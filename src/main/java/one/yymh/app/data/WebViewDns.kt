/*
 * Runs a loopback HTTP CONNECT proxy and installs it as the WebView proxy override for HTTPS URLs.
 * install binds the listener, registers it with ProxyController and starts a daemon accept thread.
 * Each accepted client runs on a shared cached pool, with a 48-permit semaphore capping concurrent
 * tunnels. A tunnel reads the CONNECT header block, resolves the host through AppDns, connects
 * only to addresses that pass isPublicAddress, and then relays bytes in both directions on two
 * threads. The first install call creates the installation deferred, and later calls only wait on
 * it.
 */
package one.yymh.app.data

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Routes WebView HTTPS traffic through a local CONNECT proxy that resolves
 * hosts with AppDns and only connects to public addresses.
 */
object WebViewDns {
    /**
     * The listener binds here, so only local processes can reach the proxy.
     */
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * A permit is taken in acceptConnections and released when the tunnel task ends, even on
     * error.
     */
    private val slots = Semaphore(48)
    /**
     * Each active tunnel holds two of these threads: one runs tunnel and one copies upstream to
     * client.
     */
    private val transfers = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "webview-tls-transfer").apply { isDaemon = true }
    }

    /** Completes once the proxy override is applied or its setup has failed. */
    private var installation: CompletableDeferred<Unit>? = null

    /**
     * Waits at most 2 seconds for setup, and a timeout is not reported, so callers go on either
     * way.
     */
    suspend fun install() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        val current = installation
        val ready = current ?: CompletableDeferred<Unit>().also { installation = it }
        if (current == null) {
            val listener = try {
                // Port 0 lets the OS pick a free port, which is then read from localPort.
                ServerSocket().apply { bind(InetSocketAddress(loopback, 0)) }
            } catch (_: IOException) {
                // Completing the deferred stops later install calls from waiting on a setup that
                // will never finish.
                ready.complete(Unit)
                null
            } ?: return
            // Only HTTPS URLs match this rule, so WebView reaches the proxy through CONNECT.
            val config = ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:${listener.localPort}", ProxyConfig.MATCH_HTTPS)
                .build()
            try {
                ProxyController.getInstance().setProxyOverride(config, Runnable::run) {
                    ready.complete(Unit)
                }
                thread(name = "webview-tls-listener", isDaemon = true) {
                    acceptConnections(listener)
                }
            } catch (_: RuntimeException) {
                // Closing the listener frees the port when the override cannot be set.
                listener.close()
                ready.complete(Unit)
            }
        }
        withTimeoutOrNull(2_000L) { ready.await() }
    }

    private fun acceptConnections(listener: ServerSocket) {
        while (!listener.isClosed) {
            val client = try {
                listener.accept()
            } catch (_: IOException) {
                return
            }
            // When all permits are taken, the client is closed at once instead of being queued.
            if (!slots.tryAcquire()) {
                runCatching { client.close() }
                continue
            }
            transfers.execute {
                try {
                    client.use(::tunnel)
                } catch (_: IOException) {
                } finally {
                    slots.release()
                }
            }
        }
    }

    private fun tunnel(client: Socket) {
        client.soTimeout = 8_000
        // Bytes after the header block, such as the start of the TLS handshake, stay in this
        // buffer, so the relay below must read from this stream.
        val input = client.getInputStream().buffered()
        val headers = readHeaders(input)
        val requestLine = headers.lineSequence().firstOrNull().orEmpty().split(*charArrayOf())
        val authority = requestLine.getOrNull(1).orEmpty()
        val target = "https://$authority".takeIf {
            requestLine.firstOrNull() == "CONNECT" &&
                requestLine.getOrNull(2) in setOf("HTTP/1.0", "HTTP/1.1") &&
                authority matches Regex("")
        }?.toHttpUrlOrNull() ?: return reply(client, "403 Forbidden")

        val remote = try {
            connect(target.host, target.port)
        } catch (_: IOException) {
            null
        } ?: return reply(client, "502 Bad Gateway")

        remote.use { upstream ->
            client.soTimeout = 180_000
            // This replaces the 8-second header timeout with an idle limit for the relay.
            upstream.soTimeout = 180_000
            // The 200 must go out before relaying begins, or the client will not start TLS.
            reply(client, "200 Connection Established")
            val downstream = transfers.submit {
                try {
                    upstream.getInputStream().copyTo(client.getOutputStream())
                    // The half-close signals end of server data while the client may still send.
                    client.shutdownOutput()
                } catch (_: IOException) {
                    // Closing the client also ends the copy loop on the other thread.
                    runCatching { client.close() }
                }
            }
            try {
                input.copyTo(upstream.getOutputStream())
                upstream.shutdownOutput()
                downstream.get()
            } finally {
                // This interrupts the upstream-to-client copy if this direction failed.
                downstream.cancel(true)
            }
        }
    }

    /**
     * Tries the public addresses in AppDns order, 3 seconds each, and closes every socket that
     * fails to connect.
     */
    private fun connect(host: String, port: Int): Socket? {
        for (address in AppDns.lookup(host).filter(::isPublicAddress)) {
            // NO_PROXY bypasses any default proxy selector.
            val socket = Socket(Proxy.NO_PROXY)
            try {
                socket.connect(InetSocketAddress(address, port), 3_000)
                return socket
            } catch (_: IOException) {
                socket.close()
            }
        }
        return null
    }

    private fun isPublicAddress(address: InetAddress): Boolean {
        if (
            address.isAnyLocalAddress || address.isLoopbackAddress ||
            address.isLinkLocalAddress || address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) {
            return false
        }
        val bytes = address.address
        // Masks to an unsigned value: byte -64 becomes 192.
        val first = bytes[0].toInt() and 0xff
        return if (bytes.size == 4) {
            val second = bytes[1].toInt() and 0xff
            first in 1..223 &&
                !(first == 100 && second in 64..127) &&
                !(first == 198 && second in 18..19) &&
                !(first == 169 && second == 254)
        } else {
            // An IPv6 address passes only when its first byte is 0x20 to 0x3f, so 0x2a passes and
            // 0xfd fails.
            first in 0x20..0x3f
        }
    }

    /**
     * Reads byte by byte so it stops exactly at the blank line.
     */
    private fun readHeaders(input: BufferedInputStream): String {
        val buffer = ByteArrayOutputStream()
        var tail = 0
        while (buffer.size() < 16 * 1024) {
            val next = input.read()
            if (next < 0) throw IOException("Incomplete proxy request")
            buffer.write(next)
            // Shifting drops older bytes, leaving the last four in tail.
            tail = (tail shl 8) or next
            // The last four bytes are CR LF CR LF: end of the request headers.
            if (tail == 0x0D0A0D0A) return buffer.toString(Charsets.US_ASCII.name())
        }
        throw IOException("Proxy headers too large")
    }

    private fun reply(client: Socket, status: String) {
        val output = client.getOutputStream()
        // Sends a status line with an empty header block.
        output.write("HTTP/1.1 $status\r\n\r\n".toByteArray(Charsets.US_ASCII))
        output.flush()
    }
}
