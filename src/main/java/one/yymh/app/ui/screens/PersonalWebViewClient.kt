/*
 * Steers WebView navigation: returning true for any non-https scheme keeps the WebView from
 * loading it, and pages on the chat host get a viewport script once they finish loading.
 */
package one.yymh.app.ui.screens

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PersonalWebViewClient : WebViewClient() {
    // Only https navigations are loaded inside the WebView.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url.scheme != "https"

    // Applies the viewport script once the chat page has finished loading.
    override fun onPageFinished(view: WebView, url: String?) {
        // A null url becomes an empty string, which has no matching host, so nothing is injected.
        if (Uri.parse(url ?: "").host != "chatpage.app") return
        view.evaluateJavascript(ChatwayViewportScript, null)
    }
}
