/*
 * Shows the terms or privacy page in a web view, and lets the user accept it only after scrolling
 * near the bottom. The page kind comes from the Int extra that newIntent stores under typeKey.
 * handleExtras reads that extra into type, and initEvents uses type to pick the title and the page
 * to load. The web view clients drive a progress bar while the page loads, and the scroll listener
 * toggles the accept button, whose click returns RESULT_OK to the caller.
 */
package com.brirotro.cardiacscout.app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import com.brirotro.cardiacscout.R.id as AppIds
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.view.NewWebView

/**
 * 接受网站
 *
 */
class AcceptWebSiteActivity : BaseActivity() {

    /**
     * The two type codes are the only values initEvents recognises, so callers should pass one of
     * them to newIntent.
     */
    companion object {
        val termsType = 1
        val privacyType = 2
        val typeKey = "type"
        fun newIntent(packageContext: Context, type: Int): Intent {
            val intent = Intent(packageContext, AcceptWebSiteActivity::class.java)
            intent.putExtra(typeKey, type)
            return intent
        }
    }

    /**
     * Stays null until handleExtras runs, and a null value matches neither case in initEvents.
     */
    var type: Int? = null

    override fun initData() {
        findViewById<Button>(AppIds.btAccpect).setOnClickListener {
            // The result is set before finishing so the launching screen sees RESULT_OK; leaving
            // any other way gives the default cancelled result.
            setResult(Activity.RESULT_OK)
            finish2()
        }
    }

    override fun initViews() {

        // Hidden at the start, and only onNearBottom from the web view shows it, so accepting
        // needs the page scrolled down first.
        findViewById<Button>(AppIds.btAccpect).visibility = View.GONE

        // Matches the 0 to 100 range that onProgressChanged reports, so a value of 40 fills 40
        // percent of the bar.
        findViewById<ProgressBar>(AppIds.progressBar).max = 100
        findViewById<ProgressBar>(AppIds.progressBar).progress = 0
        val webSettings = findViewById<NewWebView>(AppIds.webview).settings;
        webSettings.javaScriptEnabled = true;

        findViewById<NewWebView>(AppIds.webview).webViewClient = object : WebViewClient() {


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(AppIds.progressBar).visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<ProgressBar>(AppIds.progressBar).visibility = View.VISIBLE
            }
        };
        findViewById<NewWebView>(AppIds.webview).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                findViewById<ProgressBar>(AppIds.progressBar).progress = newProgress
            }
        }
        findViewById<NewWebView>(AppIds.webview).setOnScrollChangeListener(object : NewWebView.ScrollListener {
            override fun onNearBottom() {
                findViewById<Button>(AppIds.btAccpect).visibility = View.VISIBLE
            }

            override fun onScrolledAway() {
                findViewById<Button>(AppIds.btAccpect).visibility = View.GONE

            }


        })

    }

    override fun handleExtras(bundle: Bundle) {
        // getInt returns 0 when the key is missing, which matches no page type, so no page loads.
        type = bundle.getInt(typeKey)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_accept_website
    }


    override fun initEvents() {
        // Placeholder title, replaced below only when type is termsType or privacyType.
        setTitle(R.string.website_loading)
        when (type) {
            termsType -> {
                setTitle(R.string.terms_and_conditions)
                findViewById<NewWebView>(AppIds.webview).loadUrl("https://www.medsensor.example/terms")
            }

            privacyType -> {
                setTitle(R.string.privacy_policy)
                findViewById<NewWebView>(AppIds.webview).loadUrl("https://www.medsensor.example/privacy")

            }
        }

    }
}
