/*
 * Serves as a secondary menu screen: each button builds a fresh destination fragment, often with
 * an "INFO_THEME" string in its arguments Bundle, and passes it to
 * MainActivity.performTransaction. Social buttons read links and IDs from the app's shared
 * preferences. Facebook, Instagram and website links open an external viewer through ACTION_VIEW,
 * Twitter pushes a fragment, and YouTube starts a FetchVideos call whose result returns through
 * postExecuteMethod. onCreateView must run first because it sets the preferences field that every
 * later handler dereferences with !!. onResume reflects the login state, read from the "UserId"
 * preference, in the login button label and avatar.
 */
package pt.aldalor.sam_brasil.main_menu

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BOForm
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.PHOTO_PERMISSIONS
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.lists.DetailedList
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.sam_brasil.map.Maps
import pt.aldalor.sam_brasil.networking.Networking
import pt.aldalor.sam_brasil.notifications.NotificationsHistory
import pt.aldalor.sam_brasil.photos.gallery.ImageGrid
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.social_feed.PreSocialFeed
import pt.aldalor.sam_brasil.social_networks.Twitter
import pt.aldalor.sam_brasil.social_networks.youtube.FetchVideos
import pt.aldalor.sam_brasil.social_networks.youtube.IYoutube
import pt.aldalor.sam_brasil.social_networks.youtube.VideoItem
import pt.aldalor.sam_brasil.social_networks.youtube.Youtube
import pt.aldalor.sam_brasil.user_profile.UserProfile

/**
 * Implements IYoutube so that FetchVideos, which is handed this fragment, can deliver its video
 * list back through postExecuteMethod.
 */
class More : Fragment(), IYoutube {

    private lateinit var v: View
    /**
     * Null until onCreateView assigns it; all later reads use !!, so touching it before the view
     * is created throws.
     */
    private var preferences : SharedPreferences? = null

    companion object {
        /**
         * Kept in the companion object, so one list is shared by every More instance and outlives
         * any single fragment.
         */
        val orderHistory : List<Order> = ArrayList()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The same preference store is also read directly through App.instance in onResume for the
        // username.
        preferences = App.instance.preferences
        v = inflater.inflate(R.layout.fragment_more, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The avatar is loaded here on view creation and loaded again in onResume, which picks the
        // loader according to the login state.
        fetchUserPicture(view.findViewById(R.id.userimage))

        // Each click builds a new destination and attaches its Bundle before the transaction, so
        // no fragment instance is reused between clicks.
        requireView().findViewById<ImageButton>(R.id.notification_history).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.notifications))
            val history = NotificationsHistory()
            history.arguments = bundle
            (activity as MainActivity).performTransaction( history)
        }

        requireView().findViewById<Button>(R.id.quiz_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.menu_form))
            val form = BOForm()
            form.arguments = bundle
            (activity as MainActivity).performTransaction( form)
        }

        requireView().findViewById<Button>(R.id.em_destaque_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.highlights_label))
            val highlights = ViewPagerWithList()
            highlights.arguments = bundle
            (activity as MainActivity).performTransaction( highlights)
        }

        // In networking builds the avatar opens the networking menu, whose first button is the profile.
        requireView().findViewById<ImageView>(R.id.userimage).setOnClickListener {
            (activity as MainActivity).performTransaction(if (BuildConfig.HAS_NETWORKING) Networking() else UserProfile())
        }
        requireView().findViewById<Button>(R.id.login_bt).setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }
        requireView().findViewById<Button>(R.id.noticias_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", NEWS_THEME)
            val news = ViewPagerWithList()
            news.arguments = bundle
            (activity as MainActivity).performTransaction(news)
        }
        requireView().findViewById<Button>(R.id.mapa_bt).setOnClickListener {
            (activity as MainActivity).performTransaction(Maps())
        }
        // The gallery gets an empty Bundle with no INFO_THEME entry, unlike the other list
        // destinations.
        requireView().findViewById<Button>(R.id.galeria_bt).setOnClickListener {
            val bundle = Bundle()
            val galeria = ImageGrid()
            galeria.arguments = bundle
            (activity as MainActivity).performTransaction(galeria)
        }
        requireView().findViewById<Button>(R.id.store_bt).setOnClickListener {
            (activity as MainActivity).performTransaction(PreSocialFeed())
        }
        requireView().findViewById<Button>(R.id.selfies_bt).setOnClickListener {
            // When the check fails, nothing opens here; the photo screen is opened instead from
            // onRequestPermissionsResult once the grants come back.
            if (Utils.checkPhotoPermissions(this))
                (activity as MainActivity).performTransaction(TakeAPhoto())
        }
        requireView().findViewById<Button>(R.id.contacts_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CONTACTS_THEME)
            val contacts = DetailedList()
            contacts.arguments = bundle
            (activity as MainActivity).performTransaction(contacts)
        }
        requireView().findViewById<ImageButton>(R.id.facebook_bt).setOnClickListener {
            // With "" as the default, a missing key and an empty stored link are treated alike:
            // the click does nothing.
            if (preferences!!.getString("PARAMS_FACEBOOKLINK","") != "") {
                val uri = Uri.parse(preferences!!.getString("PARAMS_FACEBOOKLINK",""))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        requireView().findViewById<ImageButton>(R.id.twitter_bt).setOnClickListener {
            // Connectivity is checked first, so offline users get the toast even when no Twitter
            // ID is stored.
            if (Utils.isOnline(requireActivity())) {
                if (preferences!!.getString("PARAMS_TWITTERID","") != "") {
                    (activity as MainActivity).performTransaction(
                        Twitter.newInstance(
                            preferences!!.getString(
                                "PARAMS_TWITTERID",
                                ""
                            )!!, true
                        )
                    )
                }
            } else {
                Toast.makeText(requireActivity(), getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<ImageButton>(R.id.instagram_bt).setOnClickListener {
            if (preferences!!.getString("PARAMS_INSTAGRAMLINK","") != "") {
                val uri = Uri.parse(preferences!!.getString("PARAMS_INSTAGRAMLINK",""))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        requireView().findViewById<ImageButton>(R.id.youtube_bt).setOnClickListener {
            if (Utils.isOnline(requireActivity())) {
                // Passing this fragment as the callback means the result comes back later through
                // postExecuteMethod, not as a return value here.
                if (preferences!!.getString("PARAMS_YOUTUBECHANNELID","") != "") {
                    FetchVideos(this ,
                        activity,
                        preferences!!.getString("PARAMS_YOUTUBECHANNELID",""),
                        true
                    ).execute()
                }
            } else {
                Toast.makeText(requireActivity(), getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<ImageButton>(R.id.website_bt).setOnClickListener {
            if (preferences!!.getString("PARAMS_WEBSITESOCIALLINK","") != "") {
                val uri = Uri.parse(preferences!!.getString("PARAMS_WEBSITESOCIALLINK",""))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

    }

    override fun onResume() {
        // A stored UserId of -1, or no entry at all, is treated as logged out.
        if(preferences!!
                        .getInt("UserId",-1) != -1) {
            // The label shows the stored username, falling back to an empty string if none is
            // saved.
            requireView().findViewById<Button>(R.id.login_bt).text = App.instance.preferences.getString("Username", "")
            fetchUserPicture(requireView().findViewById(R.id.userimage))
        }
        else {
            // In the logged-out state the label goes back to the login string.
            requireView().findViewById<Button>(R.id.login_bt).text = getText(R.string.login_menu)
            fetchDefaultUserPicture(requireView().findViewById(R.id.userimage))

        }
        // The views are updated before super.onResume is called.
        super.onResume()
    }

    /**
     * Builds the arguments for the Youtube fragment from the fetched list, the optional page token
     * and the channel flag.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken : String?, isChannel : Boolean) {
        // The fetch can finish after the user has left this menu, which then opens nothing.
        if (!isAdded) return
        val bundle = Bundle()
        // putSerializable accepts the ArrayList, and every VideoItem inside it must itself be
        // serializable for the Bundle to be saved.
        bundle.putSerializable("VIDEOS", videos)
        bundle.putString("INFO_THEME", "YOUTUBE")
        bundle.putBoolean("IS_CHANNEL", isChannel)
        // The token is added only when it is non-null, so the key is simply absent when the fetch
        // returned no next page.
        if(nextPageToken != null)
            bundle.putString("NEXT_PAGE_TOKEN", nextPageToken)
        val youtube = Youtube()
        youtube.arguments = bundle
        (activity as MainActivity).performTransaction(youtube)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only PHOTO_PERMISSIONS results are handled, and the camera screen opens only when
        // Utils.checkGrantedPermissions accepts the grant array.
        if(requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            (activity as MainActivity).performTransaction(TakeAPhoto())
        }
    }

    /**
     * Loads the "ProfilePicture" URL into the avatar with a circular crop and full disk caching,
     * showing login_template until the image arrives. It first clears any color filter on the view
     * and invalidates it, so the loaded photo is drawn without a tint.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val url = preferences!!.getString("ProfilePicture", "")
        userPhoto!!.setColorFilter(null)
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()
        Glide.with(this)
            .load(url)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto)
    }

    /**
     * Uses the same Glide request as fetchUserPicture, with the stored URL, placeholder and
     * circular crop, but leaves the view's color filter as it is.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val url = preferences!!.getString("ProfilePicture", "")
        Glide.with(this)
            .load(url)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto!!)
    }

}

/**
 * These theme names are chosen by fixed position in BuildConfig.THEMES_ARRAY_NOT_PARSED. For
 * example, CONTACTS_THEME is whatever entry sits at index 3, so reordering that array silently
 * swaps the themes. An array with fewer than six entries throws an index exception when these
 * values are initialized.
 */
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val PASSATEMPOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]
