/*
 * Shows a short list of channel videos in a panel, using the channel ID stored in the app
 * preferences. onCreateView inflates the container and keeps it in v. onViewCreated starts a
 * FetchVideos task with this fragment as its IYoutube callback, and postExecuteMethod fills
 * child_container with rows. Each row loads a thumbnail with Glide and opens YoutubeDetailActivity
 * when tapped. A trailing "see more" row starts a second fetch, and its result opens a full video
 * list fragment through MainActivity.performTransaction.
 */
package pt.aldalor.sam_brasil.main_menu.top_five

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.sql.SQLException
import java.util.ArrayList

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.social_networks.youtube.FetchVideos
import pt.aldalor.sam_brasil.social_networks.youtube.IYoutube
import pt.aldalor.sam_brasil.social_networks.youtube.VideoItem
import pt.aldalor.sam_brasil.social_networks.youtube.YoutubeDetailActivity

class Youtube : Fragment(), IYoutube {
    /**
     * Assigned in onCreateView and read in postExecuteMethod; the fetch only starts in
     * onViewCreated, so v is set before any callback reads it.
     */
    private lateinit var v: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.top_five_container, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every onViewCreated, so a recreated view fetches again; the trailing 5 is the
        // count argument that the "see more" fetch leaves out.
        FetchVideos(
            this,
            activity,
            App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
            true,
            5
        ).execute()
    }

    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The task can finish after the fragment is detached, when layoutInflater, getString and
        // activity are no longer usable, so the results are then dropped.
        if(isAdded) {
            // Clearing first keeps a repeated callback from stacking a second set of rows under
            // the first.
            v.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
            if (videos.isEmpty()) {
                // With no videos, a single placeholder view fills the container and no "see more"
                // row is added.
                val view = layoutInflater.inflate(R.layout.layout_no_content_available, null)
                Utils.setContentWithLeftSpace(activity!!, view)
                view.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                )
                v.findViewById<LinearLayout>(R.id.child_container).addView(view)
            } else {
                // The inclusive range 0..size-1 visits every index; with 3 videos it runs for 0, 1
                // and 2.
                for (i in 0..videos.size - 1) {
                    val view = layoutInflater.inflate(R.layout.row_youtube, null)
                    val item = videos[i]
                    try {
                        val requestOptions = RequestOptions()
                            .priority(Priority.HIGH)
                            .placeholder(R.drawable.image_not_found)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                        // Builds the thumbnail URL from idVideo, so an idVideo of "abc" requests
                        // img.youtube.com/vi/abc/mqdefault.jpg; image_not_found shows while it
                        // loads.
                        Glide
                            .with(this)
                            .load("https://img.youtube.com/vi/${item.idVideo}/mqdefault.jpg")
                            .apply(requestOptions)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Fall back to the item's own thumbnail (posted: Glide
                                    // starts no load from inside its own callback; by then the
                                    // user may have left the panel)
                                    view.post { if (isAdded) Glide.with(this@Youtube)
                                        .load(item.thumbnail)
                                        .apply(requestOptions)
                                        .into(view.findViewById<ImageView>(R.id.thumbnail)) }
                                    // Returning false leaves Glide to finish the failed request on
                                    // the target as usual, while the posted fallback load replaces
                                    // it later.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide put the loaded drawable into the
                                    // ImageView itself.
                                    return false
                                }
                            })
                            .into(view.findViewById<ImageView>(R.id.thumbnail))
                    } catch (e: SQLException) {
                        // Only an SQLException is caught here; the row is still filled and added
                        // below.
                        e.printStackTrace()
                    }

                    // The text fields are set whether or not the thumbnail request started.
                    view.findViewById<TextView>(R.id.title).text = item.name
                    view.findViewById<TextView>(R.id.subtitle).text = item.description
                    view.findViewById<TextView>(R.id.date).text = item.date

                    // Each listener captures its own item, so a tap opens the video of that row
                    // through the "videoId" extra.
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(activity, YoutubeDetailActivity::class.java)
                            intent.putExtra("videoId", item.idVideo)
                            activity!!.startActivity(intent)
                        }
                    })

                    // Rows are appended in list order, so the first video is on top.
                    v.findViewById<LinearLayout>(R.id.child_container).addView(view)
                }

                // Added after the loop, so "see more" always sits below the last video.
                val view = layoutInflater.inflate(R.layout.layout_see_more, null)
                view.findViewById<TextView>(R.id.see_more_textview).text = getString(R.string.see_more_male)
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Checks connectivity before starting a fetch; offline, only a short toast
                        // is shown.
                        if(Utils.isOnline(activity!!)) {
                            // Unlike the first fetch, no count is passed here, and the result goes
                            // to this anonymous callback instead of to the fragment.
                            FetchVideos(
                                object : IYoutube {
                                    override fun postExecuteMethod(
                                        videos: ArrayList<VideoItem>,
                                        nextPageToken: String?,
                                        isChannel: Boolean
                                    ) {
                                        // The fetch can finish after the user has left this
                                        // screen, which then opens nothing.
                                        if (!isAdded) return
                                        // The bundle carries the fetched list, a title, the
                                        // channel flag and, when there is one, the next page token
                                        // for the opened fragment.
                                        val b = Bundle()
                                        b.putSerializable("VIDEOS", videos)
                                        b.putString("INFO_THEME", getString(R.string.youtube))
                                        b.putBoolean("IS_CHANNEL", isChannel)
                                        // The token is stored only when not null, so the opened
                                        // fragment finds no NEXT_PAGE_TOKEN key when no token came
                                        // back.
                                        if (nextPageToken != null) {
                                            b.putString("NEXT_PAGE_TOKEN", nextPageToken)
                                        }
                                        // Fully qualified because this class is also named
                                        // Youtube; this is the other fragment of that name.
                                        val f = pt.aldalor.sam_brasil.social_networks.youtube.Youtube()
                                        f.arguments = b
                                        (activity as MainActivity).performTransaction(f)
                                    }
                                },
                                activity,
                                App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                                true
                            ).execute()
                        } else
                            Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                    }
                })

                // Appended last, after every video row.
                v.findViewById<LinearLayout>(R.id.child_container).addView(view)
            }

        }
    }
}
