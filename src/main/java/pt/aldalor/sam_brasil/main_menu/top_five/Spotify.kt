/*
 * Shows the page named by the PARAMS_SPOTIFYLINK preference in a TouchyWebView placed inside the
 * layout's child_container, or a no-content placeholder when offline or when the main page fails
 * to load. The listener handed to newInstance is kept in a field and passed on to each web view
 * built in onViewCreated. onViewCreated rebuilds the container's content each time it runs,
 * destroying the web view left from an earlier view first. The web view is paused and resumed with
 * the fragment, and destroyed and cleared in onDestroy.
 */
package pt.aldalor.sam_brasil.main_menu.top_five

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.top_five_container.view.*
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.TouchyWebView

class Spotify : Fragment() {

    /**
     * Only newInstance sets this, so an instance made any other way hands null to the web view at
     * setListener below.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null
    /**
     * Null until onViewCreated takes the online branch, and again after onDestroy.
     */
    var webView: TouchyWebView? = null

    private fun setListener(viewPagerListener: TouchyWebView.ViewPagerListener) {
        this.viewPagerListener = viewPagerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Captured by the error callback below, which swaps out the content of this view's
        // container.
        val finalView = view

        // Destroy the web view of an earlier view before clearing the container, so its page stops
        // and its resources are released.
        val oldWebView = webView
        oldWebView?.destroy()

        // Clears whatever a previous run put in the container, so only one piece of content is
        // shown.
        view.child_container.removeAllViews()

        val act = requireActivity()

        if (!Utils.isOnline(act)) {
            // offline: show the "no content" placeholder
            val empty = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(act, empty)
            empty.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            view.child_container.addView(empty)
        } else {
            // May be null when the preference is missing; the load below asserts non-null and
            // would then throw.
            val link = App.getInstance().preferences.getString("PARAMS_SPOTIFYLINK", null)
            webView = layoutInflater.inflate(R.layout.layout_webview, null) as TouchyWebView
            val lp1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            Utils.setContentWithLeftSpace(act, webView!!)
            webView!!.setListener(viewPagerListener)
            webView!!.layoutParams = lp1
            val webSettings = webView!!.settings
            // JavaScript and DOM storage are turned on for the page; wide viewport with overview
            // mode lays the page out at its full width, scaled to fit the view.
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webView!!.webChromeClient = WebChromeClient()
            webView!!.webViewClient = WebViewClient()
            webView!!.isVerticalScrollBarEnabled = true
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webView!!.setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {

                }

                // On a load error of the page itself (not of one of its parts), the whole container
                // is swapped for the placeholder. activity!! throws if the fragment has been
                // detached by then.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame) return
                    oldWebView?.destroy()

                    finalView.child_container.removeAllViews()

                    val empty = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                    Utils.setContentWithLeftSpace(activity!!, empty)
                    empty.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    finalView.child_container.addView(empty)
                }

            })
            webView!!.loadUrl((link)!!)
            finalView.child_container.addView(webView)
        }
    }

    override fun onPause() {
        if (webView != null) {
            // pauseTimers acts on every WebView in the process, not only this one, and
            // resumeTimers in onResume undoes it.
            webView!!.onPause()
            webView!!.pauseTimers()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (webView != null) {
            webView!!.resumeTimers()
            webView!!.onResume()
        }
    }

    /**
     * Destroyed in onDestroy rather than onDestroyView. onViewCreated also destroys the one of an
     * earlier view.
     */
    override fun onDestroy() {
        if (webView != null) webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {

        fun newInstance(viewPagerListener: TouchyWebView.ViewPagerListener): Fragment {
            // The listener is set on the instance directly rather than put into its arguments.
            val frag = Spotify()
            frag.setListener(viewPagerListener)
            return frag
        }
    }
}
