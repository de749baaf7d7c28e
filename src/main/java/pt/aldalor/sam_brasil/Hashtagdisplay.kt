/*
 * Shows the hashtag text saved in the app preferences under "PARAMS_HASHTAGS", below a "THE SAM
 * HASHTAGS" navigation bar. The no-content string appears only when that key is absent.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * Hashtag Display TAB
 */
class Hashtagdisplay : Fragment() {
    private var preferences: SharedPreferences? = null
    private var activity: Activity? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.hashtag_display, container, false)
        Utils.navigationBar(rootView, "THE SAM HASHTAGS", getActivity() as Activity)
        this.activity = getActivity()
        val textHashtag = rootView.findViewById<View>(R.id.texthastag) as TextView
        preferences = App.instance.preferences
        // The default applies only to a missing key; whatever string is stored is shown as it is.
        textHashtag.text = preferences!!.getString("PARAMS_HASHTAGS", getString(R.string.no_content_available))
        return rootView
    }
}
