/*
 * Loads one web page, given as the "url" extra, in a full-screen WebView with JavaScript on.
 */
package com.lorvivan.com.activity

import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseActivity

/** Shows the page named by the "url" extra. */
class AgentWebActivity : BaseActivity() {
    override fun getLayoutID(): Int = R.layout.activity_agent_web

    override fun initView() {
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser app.
        webView.webViewClient = WebViewClient()
        // A missing "url" extra makes !! throw, and the screen fails to open.
        webView.loadUrl(intent.getStringExtra("url")!!)
    }
}
