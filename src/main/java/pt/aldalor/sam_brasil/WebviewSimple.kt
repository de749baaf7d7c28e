/*
 * A fragment wrapping one WebView with JavaScript on, whose pause, resume and destroy follow the
 * fragment's.
 */
package pt.aldalor.sam_brasil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

/**
 * Shows the page at the "URL" argument under the title "INFO_THEME". MainActivity also calls
 * onResume, onPause and onDestroy by hand, so each may run twice.
 */
class WebviewSimple : Fragment() {

    /**
     * Nullable because onDestroy clears it. After that, the ?. calls below do nothing on repeated
     * lifecycle calls.
     */
    var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_webview_simple, container, false)
        Utils.navigationBar(v, requireArguments().getString("INFO_THEME", ""), requireActivity())

        webView = v.findViewById(R.id.webview_simple)
        webView!!.settings.javaScriptEnabled = true
        // Links open in this view rather than in the browser.
        webView!!.webViewClient = WebViewClient()
        // A missing argument loads an empty URL rather than failing.
        webView!!.loadUrl(requireArguments().getString("URL", ""))
        return v
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The page is paused before the fragment itself pauses.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
