/*
 * Menu of social network buttons. Facebook, Instagram and TikTok open WebviewSimple with an
 * INFO_THEME tag and a URL read from preferences. Spotify sends the stored link to the system as a
 * view intent. YouTube starts FetchVideos with this fragment as the IYoutube callback;
 * postExecuteMethod then opens a Youtube fragment holding the results. The host activity and the
 * preferences are captured in onCreateView, and every handler and the callback depend on them, so
 * a click or callback that arrives while the fragment is detached throws at activity!!.
 */
package pt.aldalor.sam_brasil.social_networks

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.WebviewSimple
import pt.aldalor.sam_brasil.social_networks.youtube.FetchVideos
import pt.aldalor.sam_brasil.social_networks.youtube.IYoutube
import pt.aldalor.sam_brasil.social_networks.youtube.VideoItem
import pt.aldalor.sam_brasil.social_networks.youtube.Youtube

class SocialMenu : Fragment(), IYoutube
{
    // The cast throws if the host is not a MainActivity; the value is null only when the fragment
    // is not attached.
    private var activity : MainActivity? = null
    private lateinit var preferences :  SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.social_menu, container, false)

        Utils.navigationBar(v, "Redes Sociais", requireActivity())

        activity = getActivity() as MainActivity?
        preferences = App.instance.preferences

        val facebook  : Button  = v.findViewById(R.id.facebook)
        facebook.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View)
            {
                val data = Bundle()
                data.putString("INFO_THEME", "FACEBOOK")
                // A missing link is passed on as "", with no emptiness check on this path.
                data.putString("URL", preferences.getString("PARAMS_FACEBOOKLINK",""))
                val webview = WebviewSimple()
                webview.arguments = data

                activity!!.performTransaction(webview)
            }
        })

        val instagram : Button  = v.findViewById(R.id.instagram)
        instagram.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // create bundle to pass information
                val data = Bundle()
                data.putString("INFO_THEME", "INSTAGRAM")
                data.putString("URL", preferences.getString("PARAMS_INSTAGRAMLINK",""))
                val webview = WebviewSimple()
                webview.arguments = data

                activity!!.performTransaction(webview)
            }
        })

        val youtube   : Button  = v.findViewById(R.id.youtube)
        youtube.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // When offline, the click only shows a short toast.
                if (Utils.isOnline(requireActivity()))
                {
                    // If no channel id is stored, the click does nothing and shows no message.
                    if (preferences.getString("PARAMS_YOUTUBECHANNELID","") != "")
                    {
                        // Fetch the channel's videos
                        FetchVideos(this@SocialMenu, activity, preferences
                                .getString("PARAMS_YOUTUBECHANNELID",""), true).execute()
                    }
                }
                else
                {
                    Toast.makeText(requireActivity(), getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val spotify   : Button  = v.findViewById(R.id.spotify)
        spotify.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View) {

                if (Utils.isOnline(requireActivity()))
                {
                    if (preferences.getString("PARAMS_SPOTIFYLINK","") != "")
                    {
                        // The system chooses the app that handles the link; if no app can handle
                        // it, startActivity throws ActivityNotFoundException.
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(preferences.getString("PARAMS_SPOTIFYLINK",""))
                        startActivity(i)
                    }
                }
                else
                {
                    Toast.makeText(requireActivity(), getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val tiktok    : Button  = v.findViewById(R.id.tiktok)

        tiktok.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View)
            {

                val data = Bundle()
                data.putString("INFO_THEME", "TIKTOK")
                // Same pattern as Facebook and Instagram: only the theme tag and the preference
                // key differ.
                data.putString("URL", preferences.getString("PARAMS_TIKTOKLINK",""))
                val webview = WebviewSimple()
                webview.arguments = data

                activity!!.performTransaction(webview)
            }
        })

        return v

    }

    // Packs the fetched videos and the paging data into arguments for a new Youtube fragment and
    // shows it. The list goes in as a Serializable, so its VideoItem elements must be serializable
    // when the bundle is saved.
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
    {
        val data = Bundle()
        data.putSerializable("VIDEOS", videos)
        data.putString("INFO_THEME", "YOUTUBE")
        data.putBoolean("IS_CHANNEL", isChannel)

        // Without a token the key is absent, and the Youtube fragment's
        // getString("NEXT_PAGE_TOKEN") returns null.
        if (nextPageToken != null)
        {
            data.putString("NEXT_PAGE_TOKEN", nextPageToken)
        }

        val youtube = Youtube()
        youtube.arguments = data

        activity!!.performTransaction(youtube)
    }
}
