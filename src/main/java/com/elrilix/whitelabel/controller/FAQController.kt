/*
 * Shows a FAQ page bundled in the app's assets inside a WebView, with no view model or saved
 * state.
 */
package com.elrilix.whitelabel.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.R

class FAQController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        val faqView = inflater.inflate(R.layout.controller_faq, container, false)
        // Set the WebView data
        faqView.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/www/AppFAQ.html")

        return faqView
    }

}
