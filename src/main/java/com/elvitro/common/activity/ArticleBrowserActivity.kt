package com.elvitro.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elvitro.jtpu.R

/**
 * Shows one page (an agreement) under a title bar with a back button.
 */
class ArticleBrowserActivity : AppCompatActivity() {

    companion object {
        private const val URL_KEY = "url"
        private const val TITLE_KEY = "title"

        /**
         * Opens [url] in a new browser screen titled [title]; does nothing without a context.
         */
        fun openBrowserActicity(context: Context?, url: String, title: String) {
            context?.startActivity(Intent(context, ArticleBrowserActivity::class.java).apply {
                putExtra(URL_KEY, url)
                putExtra(TITLE_KEY, title)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_browser)

        findViewById<View>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTxt).text = intent.getStringExtra(TITLE_KEY)

        val webView = findViewById<WebView>(R.id.webView)
        // Links open inside this screen, not in another browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra(URL_KEY)?.let { webView.loadUrl(it) }
    }
}
