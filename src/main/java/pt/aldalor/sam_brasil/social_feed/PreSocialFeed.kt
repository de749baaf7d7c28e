/*
 * Entry screen for the feed with two buttons. The public button opens a plain SocialFeed. The
 * personal button opens SocialFeed with "isPersonalFeed" set to true, but only when a stored user
 * name exists; otherwise an alert shows the login message. Both handlers use the activity captured
 * in onCreateView and cast it to MainActivity.
 */
package pt.aldalor.sam_brasil.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class PreSocialFeed : Fragment()
{
    /**
     * Set in onCreateView and read by the click handlers; if the host is not a MainActivity, the
     * casts there throw.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val v: View = inflater.inflate(R.layout.pre_social_feed, container, false)
        val feed: String = getString(R.string.feed)

        Utils.navigationBar(v, feed, requireActivity())

        this.activity = this.getActivity()

        val public_feed: Button = v.findViewById(R.id.btmural)

        val private_feed: Button = v.findViewById(R.id.btmypub)
        private_feed.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View)
            {
                if (checkUserHasSession())
                {
                    val data = Bundle()
                    // The public button passes no arguments, so only this path sets the personal
                    // flag.
                    data.putBoolean("isPersonalFeed", true)

                    val social = SocialFeed()
                    social.arguments = data

                    (activity as MainActivity).performTransaction(social)
                }
                else
                {
                    AlertDialog.Builder(context)
                            .setMessage(requireContext().getString(R.string.no_login))
                            .setPositiveButton("OK") { dialog, which -> }
                            .show()
                }
            }
        })

        public_feed.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View) { (activity as MainActivity).performTransaction(SocialFeed()) }
        })

        return v
    }

    companion object
    {
        // A missing "Username" key falls back to "", so only a non-empty stored name counts as a
        // session.
        private fun checkUserHasSession(): Boolean
        {
            val preferences: SharedPreferences = App.instance.preferences
            val username: String? = preferences.getString("Username", "")

            return username != ""
        }
    }
}
