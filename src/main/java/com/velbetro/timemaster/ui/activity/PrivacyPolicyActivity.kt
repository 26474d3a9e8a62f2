/*
 * Shows the privacy policy page in a WebView below a toolbar with an up button, and keeps a
 * progress spinner visible until the page finishes loading.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.xfanteam.xuanguanzs.R

class PrivacyPolicyActivity : BaseActivity() {
    private lateinit var progressBar: ProgressBar

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.item_title_privacy_policy)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun initViews() {
        setupToolbar()
        // Bound before loadPolicyPage, because the client's onPageFinished callback hides this
        // spinner.
        progressBar = findViewById(R.id.progress_circular)
        loadPolicyPage()
    }

    private fun loadPolicyPage() {
        val webView = findViewById<WebView>(R.id.web_view)
        // The page-finished callback is the only place the spinner is hidden.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        // Only the scrollbars are hidden; the page itself still scrolls.
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.loadUrl("https://docs.example/privacypolicy.html")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        initViews()
    }
}
