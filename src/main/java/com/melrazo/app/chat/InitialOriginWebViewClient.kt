package com.melrazo.app.chat

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps navigation in this WebView only while isInitialOrigin matches the request against
 * initialUri.
 */
internal class InitialOriginWebViewClient(
    private val initialUri: Uri
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only loads on the initial origin stay in this WebView; returning
        // true cancels any other load.
        return !isInitialOrigin(initialUri, request.url)
    }
}
