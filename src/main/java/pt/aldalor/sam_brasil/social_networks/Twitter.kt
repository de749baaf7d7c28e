/*
 * Shows a list of tweets in a ListFragment, either one account's timeline or the results of a
 * hashtag search, and can refresh it every 30 seconds while the fragment is started. newInstance
 * stores its options both in fields and in the arguments bundle. onCreate reads them back from the
 * bundle, and onViewCreated builds the timeline and the shared adapter from them. onResume then
 * starts a Timer whose task posts adapter.refresh to the handler. The adapter exists before the
 * timer first fires because onViewCreated runs before onResume, and onStop cancels the timer.
 */
package pt.aldalor.sam_brasil.social_networks

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import java.util.Timer
import java.util.TimerTask
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class Twitter : ListFragment() {

    /**
     * Set in onViewCreated and read by every timer tick; a recreated view replaces it with a new
     * adapter for a new timeline.
     */
    internal lateinit var adapter: TweetTimelineListAdapter
    private var showToolbar: Boolean = false
    private var userHashTag: String? = null
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask
    /**
     * Bound to the looper of the thread that constructs the fragment, so each refresh is handed
     * over from the Timer's background thread to that thread.
     */
    internal val handler = Handler()
    /**
     * -1 means no per-request limit is passed to the timeline builders, so they use their own
     * default.
     */
    private var maxResults = -1
    private var refreshAutomatically = true

    companion object {
        fun newInstance(userHashTag: String): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = userHashTag
            twitter.showToolbar = false
            // No maxResults key is stored, so onCreate reads the -1 default and no limit is
            // applied.
            twitter.arguments = Bundle().apply { putString("userHashTag", userHashTag); putBoolean("showToolbar", false) }
            return twitter
        }

        fun newInstance(twitterid : String, showToolbar: Boolean): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = twitterid
            twitter.showToolbar = showToolbar
            twitter.arguments = Bundle().apply { putString("userHashTag", twitterid); putBoolean("showToolbar", showToolbar) }
            return twitter
        }

        fun newInstance(twitterid : String, maxResults: Int?, refreshAutomatically: Boolean): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = twitterid
            // maxResults must be non-null here; the !! throws on null before the fragment is
            // built.
            twitter.maxResults = maxResults!!
            twitter.showToolbar = false
            twitter.refreshAutomatically = refreshAutomatically
            twitter.arguments = Bundle().apply { putString("userHashTag", twitterid); putInt("maxResults", maxResults)
                putBoolean("showToolbar", false); putBoolean("refreshAutomatically", refreshAutomatically) }
            return twitter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system recreates (after a rotation) has lost newInstance's fields, but
        // keeps its arguments.
        arguments?.let {
            userHashTag = it.getString("userHashTag")
            showToolbar = it.getBoolean("showToolbar")
            maxResults = it.getInt("maxResults", -1)
            refreshAutomatically = it.getBoolean("refreshAutomatically", true)
        }
    }

    override fun onResume() {
        super.onResume()
        if(refreshAutomatically)
            startTimer()
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each resume creates a new Timer and
     * TimerTask. A resume without a stop before it still has the last one, which is cancelled.
     */
    fun startTimer() {
        stoptimertask()
        //set a new Timer
        timer = Timer()

        //initialize the TimerTask's job
        initializeTimerTask()

        // The first refresh runs at once (delay 0), then every 30000 ms, that is every 30 seconds,
        // on the Timer's own thread.
        timer!!.schedule(timerTask, 0, 30000)
    }
    fun stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Setting the field to null makes a second stop a no-op and tells startTimer to build
            // a fresh Timer.
            timer!!.cancel()
            timer = null
        }
    }

    override fun onStop() {
        // Only onStop cancels the timer, so refreshes keep running while the fragment is paused
        // but still started.
        stoptimertask()
        super.onStop()
    }

    fun initializeTimerTask() {
        timerTask = object : TimerTask() {
            override fun run() {
                // adapter.refresh updates the list, so it is posted to the handler's thread
                // instead of running on the Timer thread.
                handler.post {
                    adapter.refresh(object : Callback<TimelineResult<Tweet>>() {
                        override fun success(response: Result<TimelineResult<Tweet>>) {

                        }

                        override fun failure(exception: TwitterException) {
                        }
                    })
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_twitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = App.instance.preferences
        if(showToolbar){
            val toolbar = view.findViewById<View>(R.id.toolbar)
            toolbar.visibility = View.VISIBLE
            Utils.navigationBar(view, resources.getString(R.string.twitter_label), activity!!)
        }
        if(userHashTag != null){
            val userTimeline : UserTimeline
            // For example, newInstance("name", 5, false) gives maxItemsPerRequest(5), while the
            // other two factories leave -1 and get the builder default.
            userTimeline = if(maxResults != -1)
                UserTimeline.Builder().maxItemsPerRequest(maxResults).screenName(userHashTag).build()
            else
                UserTimeline.Builder().screenName(userHashTag).build()
            adapter = TweetTimelineListAdapter(activity!!, userTimeline)
            listAdapter = adapter
        } else {
            // Without a screen name the list searches for the hashtag saved in preferences, or the
            // built-in default when none is saved.
            val twitterHashTag = preferences.getString("TwitterHashtag", "#utad")
            val searchTimeline : SearchTimeline
            searchTimeline = if(maxResults != -1)
                SearchTimeline.Builder().maxItemsPerRequest(maxResults).query(twitterHashTag).build()
            else
                SearchTimeline.Builder().query(twitterHashTag).build()
            adapter = TweetTimelineListAdapter(activity!!, searchTimeline)
            listAdapter = adapter
        }
    }
}
