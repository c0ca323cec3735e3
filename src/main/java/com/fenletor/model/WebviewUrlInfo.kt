/*
 * Holds one URL string for a webview.
 */
package com.fenletor.model

data class WebviewUrlInfo(
    val url: String
)
