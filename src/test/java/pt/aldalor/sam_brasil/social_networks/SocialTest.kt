/*
 * Drives the social-network screens of MainActivity under Robolectric, against the back office
 * that TestSupport starts. setUp downloads the parameters and waits for the root menu, so every
 * test begins with MenuXadrez in main_container; socialMenu then clicks its tile to reach
 * SocialMenu. The tests click buttons, wait with TestSupport.idleUntil for loads that finish later
 * on the main looper, and check the fragment shown, its arguments, the activity started or the
 * toast. Links and lists come from the parameters downloaded first, so setUp must complete before
 * any test clicks.
 */
package pt.aldalor.sam_brasil.social_networks

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.twitter.sdk.android.core.models.Tweet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.WebviewSimple
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.More
import pt.aldalor.sam_brasil.social_networks.youtube.FetchVideos
import pt.aldalor.sam_brasil.social_networks.youtube.Youtube
import pt.aldalor.sam_brasil.social_networks.youtube.YoutubeDetailActivity

@RunWith(RobolectricTestRunner::class)
class SocialTest {

    private lateinit var screen: ActivityController<MainActivity>
    /**
     * Read through the controller on each use, so it follows the activity across lifecycle changes
     * such as the restart in the Twitter test.
     */
    private val main get() = screen.get()

    /** The back office's parameters are downloaded (as LoadingScreen does) and the root menu is shown. */
    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        // getParamsItem reports through a callback; answer waits for it, and no screen is built
        // unless that result is null.
        assertNull(TestSupport.answer { App.getInstance().backOffice.getParamsItem(it) })
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity opens its first menu asynchronously, so the test waits for it instead of
        // reading the container right after setup.
        TestSupport.idleUntil { top() is MenuXadrez }
    }

    /**
     * The fragment currently in main_container, or null before one is attached.
     */
    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main_container)

    private inline fun <reified T : Fragment> shown(): T = TestSupport.shown(main)

    private fun socialMenu(): SocialMenu {
        // line1_bt2 is the tile that opens SocialMenu; the value returned is the SocialMenu then
        // on top.
        shown<MenuXadrez>().requireView().findViewById<View>(R.id.line1_bt2).performClick()
        return shown()
    }

    /** J24: the "Redes Sociais" tile's menu opens the event's Facebook, Instagram and TikTok pages and its Spotify link. */
    @Test
    fun socialMenuOpensTheDownloadedLinks() {
        val menu = socialMenu()
        for ((id, url) in listOf(R.id.facebook to "https://facebook.example/event", R.id.instagram to "https://instagram.example/event",
                R.id.tiktok to "https://tiktok.example/@event")) {
            menu.requireView().findViewById<View>(id).performClick()
            assertEquals(url, shown<WebviewSimple>().requireArguments().getString("URL"))
            // Back returns to SocialMenu before the next button, so each click starts from the
            // same menu.
            main.onBackPressed()
            shown<SocialMenu>()
        }
        menu.requireView().findViewById<View>(R.id.spotify).performClick()
        // Spotify leaves the app through an ACTION_VIEW intent instead of opening the in-app web
        // view the other three use.
        val spotify = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, spotify.action)
        assertEquals("https://spotify.example/playlist/event", spotify.dataString)
    }

    /** J25: the menu's YouTube button lists the channel's videos, newest first; a tap plays one in the player screen. */
    @Test
    fun youtubeListsTheChannelsVideosAndPlaysOne() {
        socialMenu().requireView().findViewById<View>(R.id.youtube).performClick()
        val list = shown<Youtube>().requireView().findViewById<ListView>(R.id.youtube_list)
        // Rows arrive asynchronously, so the test waits until both are laid out; row 0 is the
        // newest video.
        TestSupport.idleUntil { list.childCount == 2 }
        assertEquals("Aftermovie", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        // Position 1 is the second, older video; vid2 is the value the player screen must then
        // show.
        list.performItemClick(list.getChildAt(1), 1, 1)

        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed into a fresh YoutubeDetailActivity.
        val player = Robolectric.buildActivity(YoutubeDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSupport.idleUntil { player.supportFragmentManager.fragments.firstOrNull()?.view != null }
        assertEquals("vid2", (player.supportFragmentManager.fragments.first().requireView() as TextView).text.toString())
    }

    /** J26: More's Twitter button shows the event's timeline and shows a new tweet when it is shown again. */
    @Test
    fun twitterShowsTheTimelineAndRefreshes() {
        TestSupport.tab<More>(main, R.id.tab_more).requireView().findViewById<View>(R.id.twitter_bt).performClick()
        val twitter = shown<Twitter>()
        assertEquals(main.getString(R.string.twitter_label), twitter.requireView().findViewById<TextView>(R.id.title).text.toString())
        val list = twitter.listView
        TestSupport.idleUntil { list.adapter.count > 0 }
        // Baseline count: after the refresh the adapter must hold exactly one more item.
        val shown = list.adapter.count

        TestSupport.tweet("Palco principal")
        // A full pause-stop-restart-start-resume cycle makes the timeline fetch again; the new
        // tweet must then be item 0.
        screen.pause().stop().restart().start().resume()
        TestSupport.idleUntil { list.adapter.count == shown + 1 }
        assertEquals("Palco principal", (list.adapter.getItem(0) as Tweet).text)
    }

    /** Paused and resumed without a stop (a dialog activity on top), the timeline keeps one refresh timer. */
    @Test
    fun twitterKeepsOneRefreshTimer() {
        TestSupport.tab<More>(main, R.id.tab_more).requireView().findViewById<View>(R.id.twitter_bt).performClick()
        shown<Twitter>()
        // Counts live java.util.Timer threads by class name; the lambda is re-run on every poll.
        val timers = { Thread.getAllStackTraces().keys.count { it.isAlive && it.javaClass.name == "java.util.TimerThread" } }
        val before = timers()
        // Pause and resume without stop; with 3000 as the wait limit, the thread count must return
        // to what it was, so no second timer is left running.
        screen.pause().resume()
        TestSupport.idleUntil(3000) { timers() == before }
    }

    /** A channel with a further page: "see more" asks for it, appends it and goes away after the last page. */
    @Test
    fun youtubeSeeMoreAppendsTheNextPage() {
        // Starts the fetch directly with the arguments shown, instead of through the YouTube
        // button, to get a channel with a further page.
        FetchVideos(socialMenu(), main, "UCevent", true, 1).execute()
        val list = shown<Youtube>().requireView().findViewById<ListView>(R.id.youtube_list)
        TestSupport.idleUntil { list.childCount == 2 }
        // With one video on the first page, child 1 is the "see more" footer; clicking it asks for
        // the next page.
        list.getChildAt(1).performClick()
        // Two children with no footer means the second page's video was appended and the footer
        // removed: one video plus footer before, two videos after.
        TestSupport.idleUntil { list.footerViewsCount == 0 && list.childCount == 2 }
        assertEquals("Entrevista", list.getChildAt(1).findViewById<TextView>(R.id.title).text.toString())
    }

    /** Offline, the YouTube and Spotify buttons only say that the internet is needed. */
    @Test
    fun offlineYoutubeAndSpotifyAskForInternet() {
        val menu = socialMenu()
        // With no active network the app sees no connection, so both buttons must only toast.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (id in listOf(R.id.youtube, R.id.spotify)) {
            menu.requireView().findViewById<View>(id).performClick()
            assertEquals(main.getString(R.string.need_internet), ShadowToast.getTextOfLatestToast())
            // Cleared so the next button's check reads its own toast.
            ShadowToast.reset()
        }
        // Neither offline click started an activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
