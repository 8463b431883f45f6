/*
 * Resolves host names over DNS-over-HTTPS, trying a fixed list of resolvers in order. All
 * resolvers share one client that bypasses proxies, ignores redirects and limits each call to 2.5
 * seconds.
 */
package one.yymh.app.data

import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object AppDns : Dns {
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .callTimeout(2500L, TimeUnit.MILLISECONDS)
        .build()

    private val resolvers = listOf(
        "https://dns.alidns.com/dns-query" to byteArrayOf(),
        "https://dns.google/dns-query" to byteArrayOf(),
        "https://cloudflare-dns.com/dns-query" to byteArrayOf(),
    ).map { (url, address) ->
        DnsOverHttps.Builder()
            .client(client)
            .url(url.toHttpUrl())
            .apply { if (address.isNotEmpty()) bootstrapDnsHosts(InetAddress.getByAddress(address)) }
            .resolvePrivateAddresses(true)
            .build()
    }

    /**
     * Each UnknownHostException is kept as a suppressed exception on the final error. An empty
     * answer also falls through to the next resolver, while other exceptions propagate at once.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val failure = UnknownHostException("No configured DNS resolver returned an address for $hostname")
        for (resolver in resolvers) {
            try {
                val addresses = resolver.lookup(hostname)
                if (addresses.isNotEmpty()) return addresses
            } catch (error: UnknownHostException) {
                failure.addSuppressed(error)
            }
        }
        throw failure
    }
}
