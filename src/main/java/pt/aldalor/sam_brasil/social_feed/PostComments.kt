/*
 * Shows a list of feed comments passed in as fragment arguments. onCreateView inflates the screen,
 * sets the navigation bar title, reads the "Comments" array, casts each element to FeedComment and
 * hands the list to ListAdapter. The adapter fills each row with the comment text, the user name
 * followed by a colon, the creation date and a photo loaded with Glide.
 */
package pt.aldalor.sam_brasil.social_feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.ListFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class PostComments : ListFragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view: View = inflater.inflate(R.layout.social_feed_post_comments, container, false)
        Utils.navigationBar(view, getString(R.string.comments), requireActivity())

        // The "Comments" argument must hold an array of FeedComment; if it is missing, this cast
        // throws before the view is returned. Restored from saved state it is a Parcelable array.
        val comments: Array<*> = arguments?.getParcelableArray("Comments") as Array<*>
        // Each element is cast on its own, so any element that is not a FeedComment throws a
        // ClassCastException here.
        val comment_list: List<APIInterface.FeedComment> = comments.map { it as APIInterface.FeedComment }

        // The activity is the context, so row inflation and Glide loads are tied to the activity.
        listAdapter = ListAdapter(comment_list, requireActivity())

        return view
    }

    class ListAdapter(private val elements: List<APIInterface.FeedComment>, private val context: Context) : BaseAdapter()
    {
        override fun getItem(pos: Int): APIInterface.FeedComment
        {
            return elements[pos]
        }

        override fun getCount(): Int
        {
            return elements.size
        }

        override fun getItemId(pos: Int): Long
        {
            // Ids are row positions, not comment identities.
            return pos.toLong()
        }

        override fun getView(pos: Int, v: View?, parent: ViewGroup?): View
        {
            var v: View? = v
            // A recycled row from the ListView is reused and a new one is inflated only when none
            // is offered; attachToRoot is false because the ListView adds the row itself.
            if (v == null)
            {
                v = LayoutInflater.from(context).inflate(R.layout.social_feed_comment, parent, false)
            }

            val comment = getItem(pos)

            val commenttext = v!!.findViewById<TextView>(R.id.comment_text)
            commenttext.text = comment.text

            val username = v.findViewById<TextView>(R.id.comment_username)
            // A user name "x" is shown as "x:".
            username.text = comment.user_name + ":"

            val date = v.findViewById<TextView>(R.id.comment_date)
            // The creation value is shown as received, with no date formatting.
            date.text = comment.created

            // No photo or the default placeholder photo shows the template, so a recycled row
            // never keeps the previous commenter's photo
            if (comment.user_photo != "" &&
                    comment.user_photo != "https://photos.example/files/default_photo.jpg")
            {
                // centerCrop scales the photo to fill the ImageView and crops what overflows.
                val requestOptions = RequestOptions().centerCrop()
                Glide.with(context).load(comment.user_photo).apply(requestOptions).into(v.findViewById<ImageView>(R.id.comment_userphoto))
            }
            else Glide.with(context).load(R.drawable.login_template).into(v.findViewById<ImageView>(R.id.comment_userphoto))

            return v
        }
    }
}
