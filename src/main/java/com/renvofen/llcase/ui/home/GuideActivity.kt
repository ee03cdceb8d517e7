/*
 * Shows the bundled user guide by loading an HTML viewer page from the app assets into a WebView
 * and passing it a PDF chosen by the default locale. The toolbar's back arrow finishes the
 * activity.
 */
package com.renvofen.llcase.ui.home

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.renvofen.llcase.R
import java.util.Locale

class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guide)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        // Any language code starting with zh, ignoring case, gets the Chinese guide.
        val lan =
            if (Locale.getDefault().language.startsWith("zh", true)) "guide_cn.pdf"
            else "guide_other.pdf"

        findViewById<WebView>(R.id.viewWebView).settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            builtInZoomControls = true
            setSupportZoom(true)
        }
        findViewById<WebView>(R.id.viewWebView).loadUrl("file:///android_asset/pdf-website/index.html?pdf=../$lan")
    }
}
