/*
 * Loads a user timeline for the handle in the PARAMS_TWITTERID preference through TimelineDelegate
 * and lists the returned tweets in the layout's child_container. onCreateView inflates the root,
 * loads the font and accent color that setTweets uses, and starts the refresh; the callback later
 * calls setTweets with the items, or with an empty list on failure. setTweets clears the container
 * and shows either a no-content placeholder or one restyled CompactTweetView per tweet followed by
 * a see-more row. Tapping that row opens the full Twitter screen through MainActivity when online,
 * otherwise it shows a toast.
 */
package pt.aldalor.sam_brasil.main_menu.top_five

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import kotlinx.android.synthetic.main.top_five_container.view.*
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FONT_PATH
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.main_menu.top_five.twitter.TimelineDelegate

class Twitter : Fragment() {

    /**
     * Root view from onCreateView, kept so the asynchronous callback can reach child_container.
     */
    private lateinit var v: View
    private lateinit var font: Typeface
    private var textColor: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.top_five_container, container, false)

        // The font and color are loaded before the refresh starts, since setTweets reads them.
        font = Typeface.createFromAsset(activity!!.assets, FONT_PATH)
        textColor = activity!!.resources.getColor(R.color.colorAccent)

        val handle = App.getInstance().preferences.getString("PARAMS_TWITTERID", "")
        // Asks for at most five tweets per request; an empty default handle goes to the builder as
        // is.
        val userTimeline = UserTimeline.Builder().maxItemsPerRequest(5).screenName(handle).build()
        val adapter = TimelineDelegate(userTimeline)
        adapter.refresh(object : Callback<TimelineResult<Tweet>>() {
            override fun success(result: Result<TimelineResult<Tweet>>) {
                val tweets: List<Tweet> = result.data.items
                setTweets(tweets)
            }

            override fun failure(exception: TwitterException) {
                setTweets(ArrayList())
            }
        })

        return v
    }

    private fun setTweets(tweets: List<Tweet>) {
        // The callback can arrive after the fragment is detached; returning here avoids activity!!
        // and resources throwing below.
        if (!isAdded) return

        v.child_container.removeAllViews()

        if (tweets.isEmpty()) {
            // sem tweets

            val view = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, view)
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            v.child_container.addView(view)
        } else {

            // com tweets

            for (i in tweets.indices) {

                // Only direct children of the tweet view and the children of its direct
                // LinearLayout children are restyled; deeper views keep the tweet style.
                val tweetView = CompactTweetView(context, tweets[i], R.style.tw__TweetLightStyle)

                for (k in 0 until tweetView.childCount) {
                    // This local v shadows the field v, which is the container root again at the
                    // addView below.
                    val v = tweetView.getChildAt(k)
                    if (v is TextView) {
                        v.typeface = font
                        v.setTextColor(textColor)
                        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                    } else if (v is LinearLayout) {
                        for (g in 0 until v.childCount) {
                            val text = (v).getChildAt(g)
                            if (text is TextView) {
                                text.setTextColor(textColor)
                                // g counts every child of the LinearLayout, so if its first child
                                // is not a TextView, none of its TextViews is made bold.
                                if (g == 0) {
                                    // o nome
                                    text.setTypeface(font, Typeface.BOLD)
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_medium))
                                } else {
                                    text.typeface = font
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                                }
                            }
                        }
                    }
                }

                v.child_container.addView(tweetView)
            }

            // see more

            val seemore = layoutInflater.inflate(R.layout.layout_see_more_twitter, null)
            val txtseemore = seemore.findViewById<TextView>(R.id.see_more_textview)
            txtseemore.text = getString(R.string.see_more_male)
            seemore.setOnClickListener {
                val act = activity!!

                // Connectivity is checked at tap time, not when the list was built.
                val online = Utils.isOnline(act)

                if (online) {
                    val id = App.getInstance().preferences.getString("PARAMS_TWITTERID", "")
                    // A missing or empty handle makes the tap do nothing.
                    if (!id.isNullOrEmpty()) {
                        // The fully qualified name is needed because this class is also called
                        // Twitter.
                        val screen = pt.aldalor.sam_brasil.social_networks.Twitter.newInstance(id, true)
                        (activity as MainActivity).performTransaction((screen))
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
            v.child_container.addView(seemore)
        }
    }
}
