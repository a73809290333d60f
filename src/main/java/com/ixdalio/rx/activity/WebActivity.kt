/*
 * Reads its extras in onCreate, sets up the toolbar and a WebView with JavaScript and DOM storage
 * on, and loads Url, or an empty string when Url is missing. The toolbar's navigation button and
 * the back key share onBackPressed, which steps back through the page history first and leaves the
 * screen only when there is none. ProtocolActivity builds on it.
 */
package com.ixdalio.rx.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.qx.R
import com.leaf.library.StatusBarUtil

/**
 * Shows the page of extra Url, titled by extra Title (else by the page). With ENABLE_BACK false
 * neither back nor the toolbar leaves it.
 */
open class WebActivity : AppCompatActivity(R.layout.activity_web) {

    /**
     * Defaults to true, so back works unless the extra is given as false.
     */
    private var enableBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableBack = intent.getBooleanExtra("ENABLE_BACK", true)
        val toolbar = findViewById<Toolbar>(R.id.web_toolbar)
        StatusBarUtil.setGradientColor(this, toolbar)
        toolbar.title = intent.getStringExtra("Title") ?: ""
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps followed links inside this view.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    // The extra is checked on each page title, so a given Title always wins over
                    // the page's.
                    if (intent.getStringExtra("Title") == null) toolbar.title = title
                }
            }
            loadUrl(intent.getStringExtra("Url") ?: "")
        }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.web_view)
        when {
            // When back is disabled the key is swallowed entirely, even with page history left.
            !enableBack -> return
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }
}
