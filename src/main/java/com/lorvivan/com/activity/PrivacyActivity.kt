/*
 * Shows a titled web page in a WebView, chosen by one string extra that also serves as the screen
 * title. startActivity stores the string under KEY_TYPE, and initView reads it and sets the
 * header. setWebViewSetting then wires progress and error handling and loads either the string
 * itself as a URL or one of two bundled asset pages.
 */
package com.lorvivan.com.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseActivity

class PrivacyActivity : BaseActivity() {

    /**
     * Holds the extra from startActivity; it serves as the header title and decides what the
     * WebView loads.
     */
    private lateinit var type: String

    override fun getLayoutID(): Int
        = R.layout.activity_privacy

    override fun initView() {
        setTransparencyBar()
        val extras: Bundle? = intent.extras
        extras?.let {
            // getString yields null for a missing key, and toString() turns that into the text
            // "null" instead of leaving it null.
            type = extras.getString(KEY_TYPE).toString()
            findViewById<TextView>(R.id.tv_head_title).text = type
        }
        findViewById<ImageView>(R.id.iv_head_back).setOnClickListener { finish() }
        setWebViewSetting()
    }

    fun setWebViewSetting() {
        findViewById<WebView>(R.id.web_view).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (findViewById<ProgressBar>(R.id.progressbar) != null) {
                    // Hidden at 100 and otherwise shown with the current percentage, so the bar
                    // reappears if a later load starts.
                    if (newProgress == 100) findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE else {
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                    }
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Sub-resource failures return early; only a main-frame failure, or a null
                // request, reaches the toast and placeholder.
                if (request?.isForMainFrame == false) return
                showToast("网络不给力，加载失败")
                // A failed page load swaps the page for the tv_null placeholder, and nothing on
                // this screen brings it back.
                findViewById<WebView>(R.id.web_view).visibility = View.GONE
                findViewById<TextView>(R.id.tv_null).visibility = View.VISIBLE
            }
        }

        // Any type containing "http" is loaded as a URL; TYPE_AGREEMENT loads agreement.html, and
        // every other value, TYPE_PRIVACY included, loads privacy.html.
        if (type.contains("http")) findViewById<WebView>(R.id.web_view).loadUrl(type) else {
            if (TYPE_AGREEMENT == type) findViewById<WebView>(R.id.web_view).loadUrl("file:///android_asset/agreement.html")
            else findViewById<WebView>(R.id.web_view).loadUrl("file:///android_asset/privacy.html")
        }

    }

    companion object {
        private const val KEY_TYPE = "type"
        /**
         * These strings are both the header text and the values compared in setWebViewSetting to
         * pick an asset page.
         */
        const val TYPE_PRIVACY = "隐私政策"
        const val TYPE_AGREEMENT = "用户协议"

        /**
         * Passing a URL instead of one of the constants shows that URL as both the title and the
         * page.
         */
        fun startActivity(context: Context, type: String) {
            val intent = Intent(context, PrivacyActivity::class.java)
            intent.putExtra(KEY_TYPE, type)
            context.startActivity(intent)
        }
    }
}
