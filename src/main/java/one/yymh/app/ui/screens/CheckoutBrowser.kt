/*
 * Hosts a payment gateway in a stack of WebViews inside a FrameLayout, where only the last page is
 * shown and allowed to act on navigation events. openGateway pushes the first page, which
 * auto-submits the given form; script popups push further pages through onCreateWindow, and
 * closing them reveals the page beneath. Non-web links (intent links and mapped payment schemes)
 * go through openPaymentApp, which launches the external app, loads a web fallback once per page,
 * or shows a toast. The flags gatewayOpened and retryPending decide whether onGatewayRetry may be
 * asked, and both are reset whenever the recharge page itself starts loading.
 */
package one.yymh.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.os.SystemClock
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Stack of web pages that hosts the payment gateway, opening popups as new pages
 * and handing payment links over to the matching payment apps.
 */
class CheckoutBrowser(
    context: Context,
    private val onGatewayRetry: () -> Boolean,
    private val onInsecureGateway: (((() -> Unit)?) -> Unit),
    private val onGatewayVisible: () -> Unit,
    private val onPaymentAppOpened: () -> Unit
) : FrameLayout(context) {
    /**
     * The top of the stack is the last element; callbacks compare the calling WebView with
     * pages.lastOrNull() so hidden pages and pages already removed do nothing.
     */
    private val pages = mutableListOf<WebView>()
    /**
     * Set by openGateway; isRechargePage compares only scheme, host, port and path, so a different
     * query or fragment still counts as the recharge page.
     */
    private var rechargeUrl: Uri? = null
    /**
     * True once a non-recharge web page became visible or a payment app launched; after that, load
     * failures no longer ask for a retry.
     */
    private var gatewayOpened = false
    /**
     * Set when onGatewayRetry accepts, so later failures of the same load retry without asking
     * again and onPageCommitVisible stays silent.
     */
    private var retryPending = false
    /**
     * URI and elapsedRealtime of the last successful launch, used for the 1.5 second repeat check.
     */
    private var lastLaunch: Pair<Uri, Long>? = null
    /**
     * Page and fallback pairs already loaded, so each web fallback is tried at most once per page;
     * entries go away with their page.
     */
    private val requestedFallbacks = mutableSetOf<Pair<WebView, Uri>>()

    fun openGateway(origin: String, form: String) {
        val gateway = origin.trimEnd(*charArrayOf()) + "/pay/index.html"
        rechargeUrl = Uri.parse(gateway)
        // Submits the payment form in the same page instead of a new window.
        val html = """
            <!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1"></head>
            <body>$form<script>
            const form = document.getElementById('epayForm');
            if (form instanceof HTMLFormElement && form.method === 'post') {
                form.target = '_self';
                HTMLFormElement.prototype.submit.call(form);
            }
            </script></body></html>
        """.trimIndent()
        // Each call pushes another page on top of any existing ones rather than replacing them.
        newPage().loadDataWithBaseURL(gateway, html, "text/html", "UTF-8", gateway)
    }

    /**
     * Returns false when nothing was handled, leaving the back action to the caller; a root page
     * with no history also returns false.
     */
    fun goBack(): Boolean {
        val page = pages.lastOrNull() ?: return false
        if (page.canGoBack()) {
            val history = page.copyBackForwardList()
            // canGoBack guarantees currentIndex - 1 is a valid index here.
            val previous = history.getItemAtIndex(history.currentIndex - 1)?.url?.let { Uri.parse(it) }
            // On the root page, stepping back onto the recharge page would run its auto-submit
            // script again, so the back action is left to the caller instead.
            if (pages.size == 1 && previous.isRechargePage()) return false
            page.goBack()
            return true
        }
        return closePopup(page)
    }

    fun closePages() {
        // The list is cleared before stopping and destroying, so any callback fired meanwhile
        // finds no top page and returns early.
        val closing = pages.toList()
        pages.clear()
        requestedFallbacks.clear()
        closing.forEach { page ->
            page.stopLoading()
            removeView(page)
            page.destroy()
        }
    }

    /**
     * Only the top page can close, and never the root; false tells goBack nothing was closed.
     */
    private fun closePopup(page: WebView): Boolean {
        if (pages.size <= 1 || page != pages.lastOrNull()) return false
        pages.removeAt(pages.lastIndex)
        requestedFallbacks.removeAll { it.first == page }
        removeView(page)
        // Destruction is posted so it runs after the callback currently executing on this WebView
        // returns.
        post { page.destroy() }
        pages.last().visibility = VISIBLE
        return true
    }

    /**
     * A null address, or no gateway opened yet, is never the recharge page.
     */
    private fun Uri?.isRechargePage(): Boolean {
        val recharge = rechargeUrl ?: return false
        val current = this ?: return false
        return current.scheme == recharge.scheme &&
                current.host == recharge.host &&
                current.port == recharge.port &&
                current.path == recharge.path
    }

    // Asks once per gateway load whether a failed main-frame load of the only page should be retried.
    private fun WebView.retryGateway(request: WebResourceRequest): Boolean =
        this === pages.firstOrNull() &&
                this === pages.lastOrNull() &&
                request.isForMainFrame &&
                request.url.isWebPage() &&
                !request.url.isRechargePage() &&
                !gatewayOpened &&
                (retryPending || onGatewayRetry()
                    .also { if (it) retryPending = true })

    /**
     * A target URI paired with the package that must open it.
     */
    private data class PaymentLink(val uri: Uri, val app: String)

    /**
     * Returns true when the app launched or the same URI was launched under 1.5 seconds earlier,
     * false when no activity accepts it.
     */
    private fun launchPaymentClient(link: PaymentLink): Boolean {
        val (uri, app) = link
        val last = lastLaunch
        val now = SystemClock.elapsedRealtime()
        // The same link launched again shortly after counts as already handled.
        if (last != null && last.first == uri && now - last.second < 1_500) return true
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(app)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The retry without CATEGORY_BROWSABLE happens only when the package is the one mapped
            // from the scheme; an https ulink target maps to no package by scheme, so it gets no
            // second attempt.
            if (paymentApp(uri.scheme) != app) return false
            intent.removeCategory(Intent.CATEGORY_BROWSABLE)
            try {
                context.startActivity(intent)
            } catch (e1: ActivityNotFoundException) {
                return false
            } catch (e1: SecurityException) {
                return false
            }
        } catch (e: SecurityException) {
            return false
        }
        // Recorded only on success, so a failed attempt never suppresses the next one.
        lastLaunch = uri to now
        gatewayOpened = true
        onPaymentAppOpened()
        return true
    }

    /**
     * Scheme match is case-insensitive; "alipayhk" picks a different package than the other Alipay
     * schemes, and every other scheme, including https, yields null.
     */
    private fun paymentApp(scheme: String?): String? = when (scheme?.lowercase()) {
        "alipay", "alipays", "alipayhk", "alipayqr" ->
            if (scheme.equals("alipayhk", ignoreCase = true)) "hk.alipay.wallet"
            else "com.eg.android.AlipayGphone"

        "wechat", "weixin", "wxp" -> "com.tencent.mm"
        else -> null
    }

    /**
     * A market: link or one of the listed store hosts, with the host lowercased before comparison.
     */
    private fun Uri.isAppStore(): Boolean {
        val store = host?.lowercase()?.trimEnd(*charArrayOf())
        return scheme.equals("market", ignoreCase = true) || store in setOf(
            "play.google.com",
            "market.android.com",
            "apps.apple.com",
            "itunes.apple.com"
        )
    }

    /**
     * Store addresses are excluded, so for example an https play.google.com link is never treated
     * as loadable.
     */
    private fun Uri.isWebPage(): Boolean =
        scheme?.lowercase() in setOf("https", "http") && !host.isNullOrBlank() && !isAppStore()

    /**
     * Covers mapped custom schemes plus https links on the ulink.alipay.com host; normalizeScheme
     * lowercases the scheme so the repeat check matches links that differ only in scheme case.
     */
    private fun Uri.paymentLink(): PaymentLink? {
        val app = paymentApp(scheme)
            ?: "com.eg.android.AlipayGphone".takeIf {
                scheme.equals("https", ignoreCase = true) &&
                        host.equals("ulink.alipay.com", ignoreCase = true)
            }
        return app?.let { PaymentLink(normalizeScheme(), it) }
    }

    /**
     * Reached only after every launch target failed and no web fallback was loaded.
     */
    private fun paymentUnavailable(link: PaymentLink) {
        val name = if (link.app == "com.tencent.mm") "" else ""
        Toast.makeText(context, "$name，请确认已安装并允许打开支付链接", Toast.LENGTH_SHORT).show()
    }

    private fun Uri.isIntentLink(): Boolean =
        scheme.equals("intent", ignoreCase = true) || scheme.equals("android-app", ignoreCase = true)

    // Tries the payment app first, then a web fallback, and reports when neither works.
    private fun WebView.openPaymentApp(original: Uri, gesture: Boolean): Boolean {
        // A malformed intent link parses to null and is then treated as the original URI with no
        // requested package.
        val intentUri = runCatching {
            if (original.isIntentLink()) {
                Intent.parseUri(original.toString(), Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME)
            } else null
        }.getOrNull()
        val uri = intentUri?.data ?: original
        val requestedApp = intentUri?.`package`
        // An https target counts as native only with a user gesture, a named package from the
        // fixed set, and a non-store address.
        val native = uri.paymentLink()
            ?: uri.takeIf {
                requestedApp != null && it.scheme == "https" && !it.isAppStore() && gesture &&
                        requestedApp in setOf(
                            "com.eg.android.AlipayGphone",
                            "hk.alipay.wallet",
                            "com.tencent.mm"
                        )
            }?.let { PaymentLink(it, requestedApp!!) }
        val fallback = intentUri?.getStringExtra("browser_fallback_url")?.let { Uri.parse(it) }
        // A non-web fallback is tried as a second app target; distinct drops it when it equals the
        // native link.
        val targets = listOfNotNull(native, fallback?.takeIf { !it.isWebPage() }?.paymentLink())
            .distinct()
            .filter { requestedApp == null || requestedApp == it.app }
        targets.forEach { target ->
            if (launchPaymentClient(target)) {
                // A blank popup that existed only to open the app is closed after the launch.
                if (url.isNullOrBlank() || url == "about:blank") closePopup(this)
                return true
            }
        }
        // For intent links whose data is itself an https ulink address, that address serves as the
        // web fallback; requestedFallbacks.add returns false on a repeat, which stops redirect
        // loops.
        val web = fallback?.takeIf { it.isWebPage() }
            ?: uri.takeIf { intentUri != null && uri.paymentLink() != null && it.isWebPage() }
        if (web != null && requestedFallbacks.add(this to web)) {
            loadUrl(web.toString())
            return true
        }
        // The toast names the last target, which is the fallback when both were tried.
        targets.lastOrNull()?.let {
            paymentUnavailable(it)
            if (url.isNullOrBlank() || url == "about:blank") closePopup(this)
            return true
        }
        // Intent links count as handled even when nothing launched, so the WebView never tries to
        // load an intent address.
        return intentUri != null
    }

    /**
     * Returns true to cancel the load: stores cancel and close a blank popup, web pages load,
     * payment and intent links on the top page open the app, and any other scheme cancels except
     * about:, so about:blank still loads.
     */
    private fun WebView.interceptNavigation(uri: Uri, mainFrame: Boolean, gesture: Boolean): Boolean =
        when {
            uri.isAppStore() -> {
                if (mainFrame && (url.isNullOrBlank() || url == "about:blank")) closePopup(this)
                true
            }
            uri.isWebPage() -> false
            this === pages.lastOrNull() && (uri.isIntentLink() || uri.paymentLink() != null) -> {
                openPaymentApp(uri, gesture)
                !uri.scheme.equals("about", ignoreCase = true)
            }
            else -> !uri.scheme.equals("about", ignoreCase = true)
        }

    /**
     * Multiple windows and automatic window opening are enabled so script popups reach
     * onCreateWindow; file and content access stay off.
     */
    private fun newPage(): WebView {
        val page = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, pageUrl: String?, favicon: Bitmap?) {
                    if (view !== pages.lastOrNull()) return
                    val uri = pageUrl?.let { Uri.parse(it) } ?: return
                    // A fresh recharge load clears both flags, so the next gateway failure can
                    // prompt for a retry again.
                    if (uri.isRechargePage()) {
                        retryPending = false
                        gatewayOpened = false
                    }
                    when {
                        uri.isAppStore() -> {
                            view.stopLoading()
                            closePopup(view)
                        }
                        uri.isWebPage() -> Unit
                        uri.paymentLink() != null || uri.isIntentLink() -> {
                            view.stopLoading()
                            view.openPaymentApp(uri, false)
                        }
                    }
                }

                override fun onPageCommitVisible(view: WebView, pageUrl: String) {
                    val uri = Uri.parse(pageUrl)
                    // The first visible non-recharge web page on top marks the gateway as opened,
                    // unless a retry is pending.
                    if (!retryPending && view === pages.lastOrNull() && uri.isWebPage() && !uri.isRechargePage()) {
                        gatewayOpened = true
                        onGatewayVisible()
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Unsupported-scheme errors for payment or intent URIs get another attempt
                    // through openPaymentApp, and the error is swallowed if it handled them.
                    if (view === pages.lastOrNull() && error.errorCode == ERROR_UNSUPPORTED_SCHEME) {
                        val uri = request.url
                        if ((uri.paymentLink() != null || uri.isIntentLink()) && view.openPaymentApp(uri, request.hasGesture())) {
                            return
                        }
                    }
                    // Connection failures and blocked cleartext may be retried; when retryGateway
                    // accepts, the error is not reported further.
                    if (
                        (error.description.contains("ERR_CLEARTEXT_NOT_PERMITTED") ||
                                error.errorCode in setOf(
                                    ERROR_CONNECT,
                                    ERROR_TIMEOUT,
                                    ERROR_HOST_LOOKUP,
                                    ERROR_IO
                                )) &&
                        view.retryGateway(request)
                    ) {
                        return
                    }
                    // Any other main-frame error on the top page still reports the gateway as
                    // visible.
                    if (view === pages.lastOrNull() && request.isForMainFrame) onGatewayVisible()
                    if (
                        view === pages.lastOrNull() &&
                        request.isForMainFrame &&
                        request.url.scheme.equals("http", ignoreCase = true) &&
                        error.description.contains("ERR_CLEARTEXT_NOT_PERMITTED")
                    ) {
                        // Offers the same GET address over https when it carries no credentials.
                        val httpsUrl = request.url.toString()
                            .toHttpUrlOrNull()
                            ?.takeIf {
                                request.method.equals("GET", ignoreCase = true) &&
                                        it.username.isEmpty() && it.password.isEmpty()
                            }
                            ?.newBuilder()
                            ?.scheme("https")
                            ?.build()
                            ?.toString()
                        onInsecureGateway(httpsUrl?.let {
                            {
                                // Checked again because another page may be on top by the time the
                                // action runs.
                                if (view === pages.lastOrNull()) view.loadUrl(it)
                            }
                        })
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    // Request timeout and every 5xx status may be retried; other HTTP errors only
                    // report visibility.
                    if ((errorResponse.statusCode == 408 || errorResponse.statusCode >= 500) && view.retryGateway(request)) {
                        return
                    }
                    if (view === pages.lastOrNull() && request.isForMainFrame) onGatewayVisible()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean =
                    view.interceptNavigation(request.url, request.isForMainFrame, request.hasGesture())

                // The string overload carries no frame or gesture information, so it is treated as
                // a main-frame load without a gesture.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, address: String): Boolean =
                    view.interceptNavigation(Uri.parse(address), mainFrame = true, gesture = false)
            }
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
                ): Boolean {
                    // Returning false declines popups from pages that are not on top.
                    if (view !== pages.lastOrNull()) return false
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    // newPage hides the current top and pushes the new view; sendToTarget hands it
                    // to the opener.
                    transport.webView = newPage()
                    resultMsg.sendToTarget()
                    return true
                }

                override fun onCloseWindow(window: WebView) {
                    // A script close request is ignored for the root page or any page not on top.
                    closePopup(window)
                }
            }
        }
        // The previous top is hidden so only the newest page is visible and receives input.
        pages.lastOrNull()?.visibility = GONE
        pages += page
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return page
    }
}
