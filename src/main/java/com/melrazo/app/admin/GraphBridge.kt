package com.melrazo.app.admin

import android.webkit.JavascriptInterface

/** Receives JSON messages posted by the graph page. */
internal class GraphBridge(val onMsg: (String) -> Unit) {
    /**
     * Exposes this method to page script; the WebView calls it off the main thread.
     */
    @JavascriptInterface
    fun onMessage(json: String) {
        onMsg(json)
    }
}
