/*
 * Shows a channel's videos in a ListView filled from the fragment arguments, and grows the list
 * one page at a time through FetchVideos. The fragment is its own IYoutube listener. The footer
 * row starts a fetch with the stored nextPageToken. postExecuteMethod appends the answer to the
 * shared videos list, stores the new token and drops the footer after the last page. VideoAdapter
 * reads that same list, so every change to it is followed by notifyDataSetChanged.
 */
package pt.aldalor.sam_brasil.social_networks.youtube

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

/**
 * The list of a channel's videos given in "VIDEOS", titled "INFO_THEME". A tap plays the video in
 * YoutubeDetailActivity. When "NEXT_PAGE_TOKEN" is given, a "see more" row at the end fetches the
 * next page and appends it.
 */
class Youtube : Fragment(), IYoutube {

    /**
     * Belongs to the fragment instance, so it outlives each view the fragment creates; the adapter
     * reads it directly.
     */
    val videos = ArrayList<VideoItem>()
    var nextPageToken: String? = null
    private var isChannel = true
    private lateinit var list: ListView
    private lateinit var seeMore: View
    private val adapter = VideoAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_youtube_list, container, false)
        val args = requireArguments()
        Utils.navigationBar(v, args.getString("INFO_THEME", ""), requireActivity())

        // Cleared first so that a recreated view does not add the argument videos a second time.
        videos.clear()
        @Suppress("UNCHECKED_CAST")
        videos.addAll(args.getSerializable("VIDEOS") as ArrayList<VideoItem>)
        isChannel = args.getBoolean("IS_CHANNEL")
        nextPageToken = args.getString("NEXT_PAGE_TOKEN")

        list = v.findViewById(R.id.youtube_list)
        seeMore = inflater.inflate(R.layout.layout_see_more, list, false)
        seeMore.findViewById<TextView>(R.id.see_more_textview).text = getString(R.string.see_more_male)
        // The channel id comes from the preferences, not from the arguments; the page token is the
        // one stored by the last answer.
        seeMore.setOnClickListener {
            FetchVideos(this, activity, App.instance.preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                    isChannel, pageToken = nextPageToken).execute()
        }
        // The footer is shown only when the arguments carry a token, that is, when a further page
        // exists.
        if (nextPageToken != null)
            list.addFooterView(seeMore)
        list.adapter = adapter
        // The footer row is counted at position videos.size, so this check keeps a tap on it from
        // indexing past the list.
        list.setOnItemClickListener { _, _, position, _ ->
            if (position < videos.size) {
                val intent = Intent(activity, YoutubeDetailActivity::class.java)
                intent.putExtra("videoId", videos[position].idVideo)
                startActivity(intent)
            }
        }
        return v
    }

    /** The next page: appended to the list; the "see more" row goes when it was the last one. */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        // The answer can arrive after the fragment is detached; in that case the list and its
        // footer are not touched.
        if (!isAdded) return
        this.videos.addAll(videos)
        this.nextPageToken = nextPageToken
        if (nextPageToken == null)
            list.removeFooterView(seeMore)
        adapter.notifyDataSetChanged()
    }

    inner class VideoAdapter : BaseAdapter() {
        override fun getCount(): Int = videos.size

        override fun getItem(position: Int): Any = videos[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled through convertView, and every field is set again so a reused row
            // shows nothing of an earlier video.
            val row = convertView ?: layoutInflater.inflate(R.layout.row_youtube, parent, false)
            val item = videos[position]
            // Glide is bound to the fragment's lifecycle, and loading into a recycled ImageView
            // replaces that view's earlier request.
            Glide.with(this@Youtube)
                    .load(item.thumbnail)
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found).centerCrop())
                    .into(row.findViewById<ImageView>(R.id.thumbnail))
            row.findViewById<TextView>(R.id.title).text = item.name
            row.findViewById<TextView>(R.id.subtitle).text = item.description
            row.findViewById<TextView>(R.id.date).text = item.date
            return row
        }
    }
}
