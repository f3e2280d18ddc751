/*
 * Shows a web page in a WebView whose address arrives as an intent extra. handleExtras stores the
 * address, initViews links the progress bar and the title to the page's load callbacks, and
 * initEvents loads the stored address. The extras must therefore be handled before initEvents
 * runs.
 */
package com.brirotro.cardiacscout.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import kotlinx.android.synthetic.main.activity_website.*

class AppWebSiteActivity : BaseActivity() {
    // Stays null until handleExtras reads the extra.
    var url: String? = null

    override fun initData() {

    }

    override fun initEvents() {
        // A placeholder title that onReceivedTitle replaces once the page supplies one.
        setTitle(R.string.website_loading)
        webview.loadUrl(url)
    }

    override fun initViews() {
        progressBar.max = 100
        progressBar.progress = 0
        webview.settings.javaScriptEnabled = true
        // Every load goes to the network and ignores cached content.
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown when a page starts loading and hidden again in onPageFinished.
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }
        }
        webview.webChromeClient = object: WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100, which matches the max set above.
                progressBar.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null title is ignored, so the placeholder remains.
                title?.let { setTitle(it) }
            }

        }
    }

    override fun handleExtras(bundle: Bundle) {
        url = bundle.getString(EXTRA_URL)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_website
    }

    companion object {
        /**
         * A mutable key; urlKey reads it on each access, so createIntent and handleExtras use the
         * same key.
         */
        var EXTRA_URL = "url"

        fun createIntent(packageContext: Context, url: String): Intent {
            val intent = Intent(packageContext, AppWebSiteActivity::class.java)
            intent.putExtra(urlKey, url)
            return intent
        }

        /**
         * Same result as createIntent.
         */
        fun newIntent(packageContext: Context, url: String): Intent = createIntent(packageContext, url)

        val urlKey: String
            get() = EXTRA_URL
    }
}
