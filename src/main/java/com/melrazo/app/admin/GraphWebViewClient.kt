package com.melrazo.app.admin

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the WebView on the graph page; any other URL is not loaded. */
internal class GraphWebViewClient(
    private val graphUrl: String
) : WebViewClient() {
    /**
     * Returning true cancels the load. The string match is exact, so an added query or fragment is
     * also blocked.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = request.url.toString() != graphUrl
}
