package com.midelor.panda

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

// 网页页面: shows the site that MainActivity passes under the extra "url" inside the app.
class WebView : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web_view = android.webkit.WebView(this)
        // Links and redirects open in this view, not in a browser.
        web_view.webViewClient = WebViewClient()
        setContentView(web_view)
        // Throws NullPointerException when the intent lacks the extra "url", so every caller must
        // supply it.
        web_view.loadUrl(intent.getStringExtra("url")!!)
    }
}
