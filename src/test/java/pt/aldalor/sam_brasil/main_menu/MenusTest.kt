/*
 * Drives the app's menus under Robolectric against a back office that TestSupport starts, after a
 * first run has downloaded the content and left the root menu on top of MainActivity. Each test
 * taps real views and then reads one of three things: the fragment that lands in main_container,
 * the activity the shadow recorded as started, or the dialog and toast shadows. The helpers open,
 * opens and panel all poll through TestSupport.idleUntil, so a test reads a screen only once its
 * view exists. opens also pops the back stack, so every tap starts from the same menu. Several
 * tests change stored preferences or database rows before opening the home tab, so the panels are
 * built from the changed data.
 */
package pt.aldalor.sam_brasil.main_menu

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.twitter.sdk.android.tweetui.CompactTweetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BOForm
import pt.aldalor.sam_brasil.HashtagMenu
import pt.aldalor.sam_brasil.LoadingScreen
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.UnityGameLauncher
import pt.aldalor.sam_brasil.WebviewSimple
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.lists.DetailedList
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.sam_brasil.main_menu.top_five.News
import pt.aldalor.sam_brasil.main_menu.top_five.Spotify
import pt.aldalor.sam_brasil.main_menu.top_five.Youtube
import pt.aldalor.sam_brasil.map.Localizacao
import pt.aldalor.sam_brasil.map.Maps
import pt.aldalor.sam_brasil.news.NewsMenu
import pt.aldalor.sam_brasil.notifications.NotificationsHistory
import pt.aldalor.sam_brasil.photos.GalleryMenu
import pt.aldalor.sam_brasil.photos.gallery.ImageGrid
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.social_feed.PreSocialFeed
import pt.aldalor.sam_brasil.social_networks.SocialMenu
import pt.aldalor.sam_brasil.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.sam_brasil.main_menu.top_five.Twitter as TwitterPanel
import pt.aldalor.sam_brasil.social_networks.Twitter as TwitterTimeline
import pt.aldalor.sam_brasil.social_networks.youtube.Youtube as YoutubeList

/**
 * Robolectric gives each test a fresh application, so setUp repeats the whole first run before
 * every test.
 */
@RunWith(RobolectricTestRunner::class)
class MenusTest {

    /**
     * Set anew in setUp; every helper below reads this activity's fragment manager.
     */
    private lateinit var main: MainActivity

    /** Downloads the content as a first run does and opens the main screen with the root menu. */
    @Before
    fun setUp() {
        // The back office is started before firstRun, which downloads the content the menus read.
        TestSupport.startBackOffice()
        main = TestSupport.firstRun()
    }

    /**
     * Gives the fragment pushed last into main_container, or null if none has been pushed.
     */
    private fun top() = main.supportFragmentManager.findFragmentById(R.id.main_container)

    /** Pushes frag the way the app pushes its screens and waits for its view. */
    private fun <T : Fragment> open(frag: T): T {
        main.performTransaction(frag)
        // The check compares by identity, so an earlier screen of the same class left on top does
        // not end the wait. The view check keeps callers from reaching requireView too early.
        TestSupport.idleUntil { top() === frag && frag.view != null }
        return frag
    }

    /** Taps id on screen, waits for a cls screen on top, goes back and gives that screen. */
    private fun opens(screen: Fragment, id: Int, cls: Class<*>): Fragment {
        // requireView throws if screen has no view, so screen must still be shown; the pop at the
        // end of this helper keeps that true for the next call.
        screen.requireView().findViewById<View>(id).performClick()
        TestSupport.idleUntil { cls.isInstance(top()) }
        // popBackStackImmediate runs at once, so the calling menu is back on top before the next
        // tap, and the popped fragment still carries its arguments for the caller to read.
        return top()!!.also { main.supportFragmentManager.popBackStackImmediate() }
    }

    private fun panel(home: MainMenu, cls: Class<*>): Fragment {
        // Panels are child fragments of the home, not entries in main_container, so the wait looks
        // in its childFragmentManager for one of class cls that has a view.
        TestSupport.idleUntil { home.childFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        // The wait has already proved that such a fragment exists, so first cannot throw here.
        return home.childFragmentManager.fragments.first { cls.isInstance(it) }
    }

    /**
     * Each panel fills child_container with its rows, so childCount counts the rows plus any
     * see-more row after them.
     */
    private fun rows(panel: Fragment) = panel.requireView().findViewById<LinearLayout>(R.id.child_container)

    /**
     * Granted or denied together by the tests that tap the selfie and AR tiles.
     */
    private val cameraAndStorage = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun grantCameraAndStorage() = shadowOf(main.application).grantPermissions(*cameraAndStorage)

    /** J6: each tile of the root menu opens its screen, the links ones with the downloaded links. */
    @Test
    fun rootMenuTilesOpenTheirScreens() {
        // With these granted, the selfie and AR tiles open straight away and do not stop at a
        // permission request.
        grantCameraAndStorage()
        // setUp leaves the root menu on top, so the cast holds.
        val menu = top() as MenuXadrez
        // The order of this list fixes the indices read below: index 0 is line1_bt1, 9 is
        // line1_bt11 and 10 is line1_bt12.
        val opened = listOf(
            R.id.line1_bt1 to WebviewSimple::class.java, R.id.line1_bt2 to SocialMenu::class.java,
            R.id.line1_bt3 to PreSocialFeed::class.java, R.id.line1_bt4 to NewsMenu::class.java,
            R.id.line1_bt5 to Localizacao::class.java, R.id.line1_bt6 to TakeAPhoto::class.java,
            R.id.line1_bt8 to GalleryMenu::class.java, R.id.line1_bt9 to ViewPagerWithList::class.java,
            R.id.line1_bt10 to HashtagMenu::class.java, R.id.line1_bt11 to WebviewSimple::class.java,
            R.id.line1_bt12 to BOForm::class.java
        ).map { (id, cls) -> opens(menu, id, cls).arguments }
        assertEquals("https://tickets.example/event", opened[0]!!.getString("URL"))
        assertEquals("https://event.example/game", opened[9]!!.getString("URL"))
        assertEquals(QUIZ_THEME, opened[10]!!.getString("INFO_THEME"))

        // line1_bt7 is left out of the list because it starts an activity rather than a fragment,
        // so its result is read from the shadow's queue of started activities.
        menu.requireView().findViewById<View>(R.id.line1_bt7).performClick()
        assertEquals(UnityGameLauncher::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** The info dialog switches language and mails the event's address; each return moves the background on. */
    @Test
    fun infoDialogMailsTheEventAndBackgroundCycles() {
        val menu = top() as MenuXadrez
        menu.requireView().findViewById<View>(R.id.infoIcon).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.en).performClick()
        // The latest dialog is fetched again after en is tapped, so the checks below read
        // whichever dialog is shown after the language switch.
        val dialog = ShadowDialog.getLatestDialog()
        // The text reaches the web view through loadDataWithBaseURL, so the shadow's last call
        // holds the HTML that must contain the English string.
        val text = shadowOf(dialog.findViewById<android.webkit.WebView>(R.id.webViewLayout)).lastLoadDataWithBaseURL.data
        assertTrue(text.contains(main.getString(R.string.textoinfoEN)))

        dialog.findViewById<View>(R.id.email).performClick()
        // The mail is sent wrapped in a chooser, and the chooser's EXTRA_INTENT carries the mailto
        // intent itself.
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:info@event.example", mail.dataString)

        val next = App.instance.preferences.getInt("fundo", 0)
        menu.onResume()
        // onResume moves fundo through 1 to 8 and wraps around: a stored 3 becomes 4, a stored 8
        // becomes 8 % 8 + 1 = 1, and a missing key reads as 0 and becomes 1.
        assertEquals(next % 8 + 1, App.instance.preferences.getInt("fundo", 0))
    }

    /** AR asks for camera and storage: a refusal says so, a grant opens the game without a second tap. */
    @Test
    fun arTileOpensTheGameOnceThePermissionsAreGranted() {
        // Denying first makes every tap go through the permission request, so the loop can test a
        // refusal and then a grant.
        shadowOf(main.application).denyPermissions(*cameraAndStorage)
        val tile = (top() as MenuXadrez).requireView().findViewById<View>(R.id.line1_bt7)
        // The refusal pass has to run first, so that the grant pass starts with the permissions
        // still denied.
        for (granted in listOf(false, true)) {
            tile.performClick()
            // Only the system's permission screen opens; it answers with the user's choice.
            val ask = shadowOf(main).nextStartedActivity
            // Robolectric records requestPermissions as a started activity with this action, so
            // this check also shows that no other screen opened.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
            val asked = shadowOf(main).lastRequestedPermission.requestedPermissions
            assertTrue(asked.contains(Manifest.permission.CAMERA))
            // The shadow is granted before the result is sent, so any later check of the current
            // permission state agrees with the results array.
            if (granted) grantCameraAndStorage()
            // In the results array, 0 and -1 are the values of PackageManager.PERMISSION_GRANTED
            // and PERMISSION_DENIED.
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (granted) 0 else -1 }))
            // A refused pass waits for the denial toast. A granted pass returns at once, because
            // its launch is checked only after the loop.
            TestSupport.idleUntil { granted || ShadowToast.getTextOfLatestToast() == main.getString(R.string.acess_denied) }
        }
        // The launch left in the queue comes from the grant pass, with no further tap.
        assertEquals(UnityGameLauncher::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** J7: each button of More opens its screen; the social ones open the downloaded links. */
    @Test
    fun moreButtonsOpenTheirScreens() {
        // Granting first lets selfies_bt open TakeAPhoto instead of asking for permissions.
        grantCameraAndStorage()
        val more = TestSupport.tab<More>(main, R.id.tab_more)
        // The indices read below are 0 for notification_history, 5 for noticias_bt, 10 for
        // contacts_bt and 12 for youtube_bt. em_destaque_bt and noticias_bt both open
        // ViewPagerWithList, and only their arguments tell them apart.
        val opened = listOf(
            R.id.notification_history to NotificationsHistory::class.java, R.id.quiz_bt to BOForm::class.java,
            R.id.em_destaque_bt to ViewPagerWithList::class.java, R.id.userimage to pt.aldalor.sam_brasil.networking.Networking::class.java,
            R.id.login_bt to pt.aldalor.sam_brasil.user_profile.UserProfile::class.java, R.id.noticias_bt to ViewPagerWithList::class.java,
            R.id.mapa_bt to Maps::class.java, R.id.galeria_bt to ImageGrid::class.java,
            R.id.store_bt to PreSocialFeed::class.java, R.id.selfies_bt to TakeAPhoto::class.java,
            R.id.contacts_bt to DetailedList::class.java, R.id.twitter_bt to TwitterTimeline::class.java,
            R.id.youtube_bt to YoutubeList::class.java
        ).map { (id, cls) -> opens(more, id, cls).arguments }
        assertEquals(main.getString(R.string.notifications), opened[0]!!.getString("INFO_THEME"))
        assertEquals(NEWS_THEME, opened[5]!!.getString("INFO_THEME"))
        assertEquals(CONTACTS_THEME, opened[10]!!.getString("INFO_THEME"))
        // The videos travel as a Serializable argument: the same two that the YouTube panel lists
        // as rows.
        assertEquals(2, (opened[12]!!.getSerializable("VIDEOS") as List<*>).size)

        // These three buttons leave the app, so the test compares only the data of the started
        // intent.
        for ((id, url) in listOf(R.id.facebook_bt to "https://facebook.example/event",
                R.id.instagram_bt to "https://instagram.example/event", R.id.website_bt to "https://event.example")) {
            more.requireView().findViewById<View>(id).performClick()
            assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
        }
    }

    /** J8: the home shows the downloaded highlights, a slide opens its detail, a pull syncs and reloads, tabs move the pager. */
    @Test
    fun homeShowsHighlightsRefreshesAndSwitchesTabs() {
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        val slider = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        // The expected slides come from the database, so the test accepts whatever number of
        // highlights the first run stored, as long as there are at least two.
        val highlights = App.instance.database.getHighlights(5)
        assertTrue(highlights.size > 1)
        assertEquals(highlights.size, slider.sliderCount)
        assertEquals(highlights[0].title, slider.findViewById<TextView>(R.id.title_main).text.toString())

        // Child 0 of the slider's pager is taken as the first slide, and its detail must carry the
        // first highlight's id.
        slider.findViewById<ViewPager>(R.id.slider_pager).getChildAt(0).performClick()
        TestSupport.idleUntil { top() is DetailFragment }
        assertEquals(highlights[0].id, top()!!.requireArguments().getInt("id"))
        main.supportFragmentManager.popBackStackImmediate()

        // A pull asks the back office again; its answer rebuilds the slider.
        slider.removeAllSliders()
        val swipe = home.requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
        // Setting isRefreshing by hand replaces the pull gesture, which shows the spinner before
        // the listener runs; the test then waits for the listener to clear it.
        swipe.isRefreshing = true
        // The listener is read by reflection because SwipeRefreshLayout has no getter for it.
        refreshListener(swipe).onRefresh()
        TestSupport.idleUntil { !swipe.isRefreshing }
        // removeAllSliders emptied the slider, so a count equal to the highlights can only come
        // from the reload.
        assertEquals(highlights.size, slider.sliderCount)

        val tabs = home.requireView().findViewById<TabLayout>(R.id.tab_layout)
        // The tab order is news, YouTube, Spotify, so index 2 is the Spotify page.
        assertEquals(listOf(R.string.news_label, R.string.youtube, R.string.spotify_label).map { main.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(2)!!.select()
        // Selecting a tab must move viewPager to the same index.
        assertEquals(2, home.viewPager!!.currentItem)
    }

    /**
     * mListener is a private field of SwipeRefreshLayout, and isAccessible lets the test read it.
     */
    private fun refreshListener(swipe: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

    /** A pull within 5 s of the last one, or offline, only stops the spinner; no Spotify link, no Spotify tab. */
    @Test
    fun homeRefreshTooSoonOrOfflineOnlyStopsTheSpinner() {
        // The key is removed before the home tab opens, because the tab count below depends on it.
        App.instance.preferences.edit().remove("PARAMS_SPOTIFYLINK").apply()
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        assertEquals(2, home.requireView().findViewById<TabLayout>(R.id.tab_layout).tabCount)
        val slider = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        val swipe = home.requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
        // mRefresh holds the time of the last pull. Setting it to now puts this pull inside the 5
        // s window.
        home.mRefresh = System.currentTimeMillis()
        slider.removeAllSliders()
        swipe.isRefreshing = true
        refreshListener(swipe).onRefresh()
        // There is no wait here: the early return clears the spinner before onRefresh returns.
        assertTrue(!swipe.isRefreshing)

        // Zero puts the last pull far in the past, so the next pull passes the time check and
        // reaches the network check.
        home.mRefresh = 0
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        swipe.isRefreshing = true
        refreshListener(swipe).onRefresh()
        assertTrue(!swipe.isRefreshing)
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        // Neither pull reloaded, so the slider emptied above still holds nothing.
        assertEquals(0, slider.sliderCount)
    }

    /** J9 News: the five newest news, a row opens its detail, "see more" opens all the news. */
    @Test
    fun newsPanelShowsTheFiveNewestAndSeeMoreOpensAllNews() {
        // Four news newer than the two downloaded ones.
        for (i in 1..4) App.instance.database.infoDao.create(Gson().fromJson(
            """{"id":${100 + i},"category":"Noticias","title":"Extra $i","createdOn":"2025-02-0${i}T10:00:00"}""", InfoItem::class.java))
        // The four rows created above have ids 101 to 104 and creation dates newer than the
        // downloaded news, so they must lead the panel.
        val news = panel(TestSupport.tab<MainMenu>(main, R.id.tab_home), News::class.java)
        val rows = rows(news)
        // Six children: the five newest news plus the see-more row, which leaves the oldest
        // downloaded news out.
        assertEquals(6, rows.childCount)
        // Newest first: Extra 4, which has the latest date, down to Extra 1, then the newer of the
        // downloaded items.
        assertEquals(listOf("Extra 4", "Extra 3", "Extra 2", "Extra 1", "Portas abrem às 10h"),
            (0 until 5).map { rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })

        // Row 4 is the downloaded news item whose id is 1.
        rows.getChildAt(4).performClick()
        TestSupport.idleUntil { top() is DetailFragment }
        assertEquals(1, top()!!.requireArguments().getInt("id"))
        main.supportFragmentManager.popBackStackImmediate()

        // Row 5 is the see-more row that follows the five news.
        rows.getChildAt(5).performClick()
        TestSupport.idleUntil { top() is ViewPagerWithList }
        assertEquals(NEWS_THEME, top()!!.requireArguments().getString("INFO_THEME"))
    }

    /** J9 YouTube: the channel's videos, a row plays its video, "see more" opens the channel's list. */
    @Test
    fun youtubePanelShowsTheVideosAndSeeMoreOpensTheChannel() {
        val rows = rows(panel(TestSupport.tab<MainMenu>(main, R.id.tab_home), Youtube::class.java))
        // The videos arrive after the panel is built, so the test waits for the two video rows and
        // the see-more row.
        TestSupport.idleUntil { rows.childCount == 3 }
        assertEquals("Aftermovie", rows.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())

        rows.getChildAt(0).performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(YoutubeDetailActivity::class.java.name, play.component!!.className)
        assertEquals("vid1", play.getStringExtra("videoId"))

        // Index 2 is the see-more row after the two videos.
        rows.getChildAt(2).performClick()
        TestSupport.idleUntil { top() is YoutubeList }
        assertEquals(2, (top()!!.requireArguments().getSerializable("VIDEOS") as List<*>).size)
    }

    /** J9 Spotify: the downloaded link in the web view; a sideways swipe turns the home back a page. */
    @Test
    fun spotifyPanelLoadsTheLinkAndASwipeTurnsThePage() {
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        // Moving to page 2 first lets the Spotify panel be created and get its view before panel
        // looks for it.
        home.viewPager!!.currentItem = 2
        val web = (panel(home, Spotify::class.java) as Spotify).webView!!
        assertEquals("https://spotify.example/playlist/event", shadowOf(web).lastLoadedUrl)

        // Both events share downTime t. The drag goes from x 600 to x 100 in 50 ms, a 500-pixel
        // move, and must turn the pager from page 2 to page 1.
        val t = SystemClock.uptimeMillis()
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600f, 50f, 0))
        web.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 50f, 0))
        assertEquals(1, home.viewPager!!.currentItem)
    }

    /** J9 Twitter (nothing in the app creates this panel): five of the event account's tweets in the data, "see more" opens its timeline. */
    @Test
    fun twitterPanelShowsFiveTweetsAndSeeMoreOpensTheTimeline() {
        // The panel is pushed as a screen of its own through open, so its rows sit under
        // main_container rather than under the home.
        val rows = rows(open(TwitterPanel()))
        TestSupport.idleUntil { rows.childCount > 0 }
        // Only tweet views are counted, so the see-more row is ignored. Five tweets put the
        // see-more row at index 5.
        assertEquals(5, (0 until rows.childCount).count { rows.getChildAt(it) is CompactTweetView })
        rows.getChildAt(5).performClick()
        TestSupport.idleUntil { top() is TwitterTimeline }
    }

    /** With nothing to show, the panels show the "no content" placeholder and no "see more". */
    @Test
    fun emptyPanelsShowThePlaceholderWithoutSeeMore() {
        // Deletes every news row: the filter fetches up to 100 items of the news category.
        App.instance.database.infoDao.delete(App.instance.database.getInfoItemsFiltered("category", NEWS_THEME, 100L, "createdOn", false))
        // The back office has no data for these channel and account values, so those panels stay
        // empty.
        App.instance.preferences.edit().putString("PARAMS_YOUTUBECHANNELID", "UCnone").putString("PARAMS_TWITTERID", "nobody").apply()
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        val youtube = rows(panel(home, Youtube::class.java))
        val twitter = rows(open(TwitterPanel()))
        // The test waits only for YouTube and Twitter, whose placeholders appear after a load;
        // News reads the emptied table when it is built.
        TestSupport.idleUntil { youtube.childCount > 0 && twitter.childCount > 0 }
        for (rows in listOf(rows(panel(home, News::class.java)), youtube, twitter)) {
            // A single child: the placeholder alone.
            assertEquals(1, rows.childCount)
            assertNull(rows.findViewById<View>(R.id.see_more_textview))
        }
    }

    /** J8: a home opened with no highlights shows the slider once a pull brings some. */
    @Test
    fun highlightsBroughtByAPullShowTheSlider() {
        val db = App.instance.database
        // HIGHLIGHTED is cleared in both tables before the home opens, so the home starts with
        // nothing for the slider.
        for (dao in listOf(db.infoDao, db.calendarDao)) dao.updateBuilder().apply { updateColumnValue("HIGHLIGHTED", false) }.update()
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        val slider = home.requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        assertEquals(View.GONE, slider.visibility)
        val swipe = home.requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
        swipe.isRefreshing = true
        refreshListener(swipe).onRefresh()
        TestSupport.idleUntil { !swipe.isRefreshing }
        // The pull stored highlighted rows again, and the rebuilt slider is shown.
        assertEquals(View.VISIBLE, slider.visibility)
    }

    /** J7, J9: videos asked for from More or from the YouTube panel's "see more" open nothing once the user has gone back to the menu. */
    @Test
    fun videosArrivingAfterTheUserLeftOpenNothing() {
        // Each entry is a function, so its button is found only after the previous pass has
        // returned to the menu. The second waits for the YouTube rows and taps index 2, the
        // see-more row.
        val buttons = listOf({ TestSupport.tab<More>(main, R.id.tab_more).requireView().findViewById<View>(R.id.youtube_bt) },
            { rows(panel(TestSupport.tab<MainMenu>(main, R.id.tab_home), Youtube::class.java)).let { TestSupport.idleUntil { it.childCount == 3 }; it.getChildAt(2) } })
        for (button in buttons) {
            val tap = button()
            // The back office answers nothing while its lock is held, so the videos arrive after the user has left.
            synchronized(System.getProperties()["backoffice.server"]!!) {
                tap.performClick()
                main.findViewById<View>(R.id.tab_menu).performClick()
            }
            // shown returns the root menu once it is on top, which proves the tab tap took effect.
            TestSupport.shown<MenuXadrez>(main)
            var spins = 0
            // No event marks the late answer, so the loop idles for about a hundred rounds to give
            // it time to arrive before the check.
            TestSupport.idleUntil { spins++ > 100 }
            assertTrue(top() is MenuXadrez)
        }
    }

    /** J9 Spotify: a part of the page that fails to load leaves the page shown; the page itself failing shows the placeholder. */
    @Test
    fun spotifyPanelKeepsThePageWhenOnlyAPartFails() {
        val home = TestSupport.tab<MainMenu>(main, R.id.tab_home)
        home.viewPager!!.currentItem = 2
        val spotify = panel(home, Spotify::class.java) as Spotify
        val web = spotify.webView!!
        // The code and description stay the same; only the request's main-frame flag changes
        // between the two passes.
        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "unreachable"
        }
        // The sub-resource pass runs first, because after the main-frame pass the web view has
        // already been swapped out.
        for (page in listOf(false, true)) {
            // The test calls the client's error callback directly, as the web view would on a
            // failed load.
            web.webViewClient.onReceivedError(web, object : android.webkit.WebResourceRequest {
                override fun getUrl() = android.net.Uri.parse("https://spotify.example/x")
                override fun isForMainFrame() = page
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }, error)
            // Only the page's own failure swaps the web view for the placeholder.
            assertEquals(!page, rows(spotify).getChildAt(0) === web)
        }
    }
}
