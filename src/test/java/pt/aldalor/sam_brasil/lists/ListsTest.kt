/*
 * Robolectric tests of the list, detail, search, menu, image, panorama and web screens. Each test
 * runs after a first-run content download from a back office started just before it. The tap
 * helper clicks a view and waits until a new fragment of the expected type is on top of
 * main_container with its view. list waits for laid-out rows, and pull fires the
 * SwipeRefreshLayout's listener and waits for the reload to end. Tests that change the back office
 * or the local store undo their changes where they can, by deleting the posted info or disliking
 * again, so the seeded content stays as the other tests expect it.
 */
package pt.aldalor.sam_brasil.lists

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.Hashtagdisplay
import pt.aldalor.sam_brasil.LoadingScreen
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.SearchFragment
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.WebviewSimple
import pt.aldalor.sam_brasil.calendar.CalendarDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.ListFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.More
import pt.aldalor.sam_brasil.news.CuriosidadesMenu
import pt.aldalor.sam_brasil.news.NewsMenu
import pt.aldalor.sam_brasil.photos.gallery.ImageGrid

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    /**
     * Set in setUp before every test; every helper reads it.
     */
    private lateinit var main: MainActivity

    /** Downloads the content as a first run does and opens the main screen with the root menu. */
    @Before
    fun setUp() {
        // Must come before firstRun, which downloads its content from this back office.
        TestSupport.startBackOffice()
        main = TestSupport.firstRun()
    }

    /**
     * The fragment currently in main_container, or null when none is there.
     */
    private fun top() = main.supportFragmentManager.findFragmentById(R.id.main_container)

    /** Taps id on screen (the top one by default) and gives the T screen it opens, once shown. */
    private inline fun <reified T : Fragment> tap(id: Int, screen: Fragment = top()!!): T {
        // Captured before the click, so the wait asks for a different fragment instance; a screen
        // of the same type already on top would otherwise satisfy it at once.
        val before = top()
        screen.requireView().findViewById<View>(id).performClick()
        // The screen argument defaults to the top fragment, evaluated when tap is called, before
        // the click.
        TestSupport.idleUntil { top() !== before && top() is T && top()!!.view != null }
        return top() as T
    }

    private fun list(frag: ListFragment): ListView {
        // Needs at least one laid-out row, so it would wait in vain on an empty list; the empty
        // Nutricao list below is counted through its adapter instead.
        TestSupport.idleUntil { frag.view != null && frag.listView.childCount > 0 }
        return frag.listView
    }

    /**
     * Takes the first fragment in the pager's child manager as its list page.
     */
    private fun page(pager: ViewPagerWithList) = pager.childFragmentManager.fragments.first() as ListFragment

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun pull(frag: Fragment, id: Int = R.id.swipe_container) {
        val swipe = frag.requireView().findViewById<SwipeRefreshLayout>(id)
        // The screen clears isRefreshing when its reload ends, and the wait below relies on that.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSupport.idleUntil { !swipe.isRefreshing }
    }

    /**
     * Signs in one of the seeded accounts; the null answer means success.
     */
    private fun logIn() = assertNull(TestSupport.answer {
        App.instance.backOffice.loginUser(it, JsonObject().apply {
            addProperty("email", "rita@event.example")
            addProperty("password", "rita1234")
            addProperty("loginType", "custom")
        })
    })

    /** J10: the Artistas tile lists the theme's infos, a row opens its detail, a pull brings what the back office added. */
    @Test
    fun themedListShowsTheThemeARowOpensItsDetailAndAPullSyncs() {
        val artists = tap<ViewPagerWithList>(R.id.line1_bt9)
        val rows = list(page(artists))
        // The first row shows the info's title and subtitle.
        assertEquals("Banda A", text(rows.getChildAt(0), R.id.title))
        assertEquals("Sexta 21h", text(rows.getChildAt(0), R.id.subtitle))

        // A row click opens InfoDetailFragment, which shows the artist name with the theme as
        // title.
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        TestSupport.idleUntil { top() is InfoDetailFragment && top()!!.view != null }
        assertEquals("Banda A", text(top()!!.requireView(), R.id.artist_name))
        assertEquals("Artistas", text(top()!!.requireView(), R.id.title))
        // Pops back to the pager, so the pull below acts on the list page.
        main.supportFragmentManager.popBackStackImmediate()

        // Adds the info only to the back office, so the list can show it only after a pull.
        assertNull(TestSupport.answer { App.instance.backOffice.postInfo("Artistas", "<p>Banda B</p>", it) })
        // The finally block deletes the added info even when the wait fails, taking the Artistas
        // item whose id is not 13, so later tests see one artist again.
        try {
            pull(artists)
            TestSupport.idleUntil { page(artists).listView.adapter?.count == 2 }
        } finally {
            val added = App.instance.database.getInfoItemsFiltered("category", "Artistas", -1, "orderValue", true)
            TestSupport.deleteContent("Info", added.first { it.id != 13 }.id)
        }
    }

    /** J10: the highlights list holds infos and events; an event row opens the event's detail. */
    @Test
    fun highlightsListOpensEventsInTheirOwnDetail() {
        // Switches to the More tab, where the highlights button is.
        TestSupport.tab<More>(main, R.id.tab_more)
        val rows = list(page(tap<ViewPagerWithList>(R.id.em_destaque_bt)))
        // The adapter holds Item values of both kinds, so the titles are checked as a set with no
        // order.
        val items = (0 until rows.adapter.count).map { rows.adapter.getItem(it) as Item }
        assertEquals(setOf("Portas abrem às 10h", "Conversa com a banda", "Abertura"), items.map { it.title }.toSet())
        // The event's position is looked up because the order is not fixed, and its row view is
        // built through getView.
        val event = items.indexOfFirst { it.title == "Abertura" }
        rows.performItemClick(rows.adapter.getView(event, null, rows), event, 0)
        TestSupport.idleUntil { top() is CalendarDetailFragment && top()!!.view != null }
        // Event 1 opens in CalendarDetailFragment with id 1 in its arguments.
        assertEquals(1, top()!!.requireArguments().getInt("id"))
    }

    /** J11: an info's detail shows its content and counts; a signed-in tap likes and a second unlikes; share and link. */
    @Test
    fun infoDetailShowsTheInfoLikesUnlikesSharesAndOpensTheLink() {
        TestSupport.tab<More>(main, R.id.tab_more)
        val rows = list(page(tap<ViewPagerWithList>(R.id.noticias_bt)))
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        TestSupport.idleUntil { top() is InfoDetailFragment && top()!!.view != null }
        val detail = top()!!.requireView()
        assertEquals("Portas abrem às 10h", text(detail, R.id.title_main))
        assertEquals(main.getString(R.string.by_author, "Redação"), text(detail, R.id.author))
        assertEquals("Horários", text(detail, R.id.subtitle))
        // The comment count is filled in asynchronously, so the test waits for "0".
        TestSupport.idleUntil { text(detail, R.id.comments) == "0" }
        assertEquals("3", text(detail, R.id.likes_number))

        // A guest is asked to log in.
        val like = detail.findViewById<View>(R.id.likes_icon).parent as View
        like.performClick()
        // As a guest, the like tap only brings up the login_needed dialog.
        assertEquals(main.getString(R.string.login_needed), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)

        logIn()
        val info = App.instance.database.infoDao.queryForId(1)
        like.performClick()
        // Signed in, the first tap raises the count from 3 to 4 and records a like by user 1.
        TestSupport.idleUntil { text(detail, R.id.likes_number) == "4" }
        assertTrue(App.instance.database.userLikesItem(info, 1))
        like.performClick()
        // A second tap takes the like back, and the stored likes return to 3.
        TestSupport.idleUntil { text(detail, R.id.likes_number) == "3" }
        assertFalse(App.instance.database.userLikesItem(info, 1))
        assertEquals(3, App.instance.database.infoDao.queryForId(1).likes)

        // Storage permissions are granted before sharing.
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        detail.findViewById<View>(R.id.share_button).performClick()
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the text, which
        // ends with the info's link.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Link: https://event.example/news/1"))
        detail.findViewById<View>(R.id.openInBrowser).performClick()
        // openInBrowser starts an activity with the same link as its data.
        assertEquals("https://event.example/news/1", shadowOf(main).nextStartedActivity.dataString)

        // An info with a "Video Link" plays it.
        pt.aldalor.sam_brasil.Utils.startDetailFragment(main, App.instance.database.infoDao.queryForId(2), "Noticias")
        // The wait checks for id 2, so the Noticias detail still on the stack cannot satisfy it.
        TestSupport.idleUntil { top()!!.arguments?.getInt("id") == 2 && top()!!.view != null }
        top()!!.requireView().findViewById<View>(R.id.video_button).performClick()
        // The video button starts an activity with the video's id in the videoId extra.
        assertEquals("vid1", shadowOf(main).nextStartedActivity.getStringExtra("videoId"))
    }

    /** An info and an event with the same id are liked apart: liking info 1 leaves event 1 to be liked too. */
    @Test
    fun anInfoAndAnEventWithTheSameIdAreLikedApart() {
        logIn()
        val db = App.instance.database
        val info = db.infoDao.queryForId(1)
        val event = db.calendarDao.queryForId(1)
        for (item in listOf(info, event)) {
            pt.aldalor.sam_brasil.Utils.startDetailFragment(main, item, "Destaques")
            // The back office's report (which also fills the comments) has set the likes the tap counts from.
            TestSupport.idleUntil { top() is DetailFragment && top()!!.view != null && text(top()!!.requireView(), R.id.comments) != "-" }
            val detail = top()!!.requireView()
            // The count before the tap is read from the screen, so the check does not depend on
            // the seeded number.
            val before = text(detail, R.id.likes_number).toInt()
            (detail.findViewById<View>(R.id.likes_icon).parent as View).performClick()
            TestSupport.idleUntil { text(detail, R.id.likes_number) == "${before + 1}" }
            // Pops the detail, so the next item's detail is the one on top.
            main.supportFragmentManager.popBackStackImmediate()
        }
        // Both likes are kept by user 1, because an info and an event are told apart even though
        // both have id 1.
        assertTrue(db.userLikesItem(info, 1) && db.userLikesItem(event, 1))
        // Leaves the back office as it was.
        assertEquals(3, TestSupport.answer { App.instance.backOffice.postItemDislike(it, 1, info) })
        assertEquals(1, TestSupport.answer { App.instance.backOffice.postAgendaDislike(it, 1, event) })
    }

    /** J14: the news cards show each info; a card's image opens its link or the full-screen image; a pull reloads; a row tap opens nothing. */
    @Test
    fun cardListShowsTheCardsTheirImagesOpenAndAPullReloads() {
        // line1_bt4 opens the news menu, whose noticias button opens the cards list.
        tap<NewsMenu>(R.id.line1_bt4)
        val news = tap<DetailedList>(R.id.noticias)
        val rows = list(news)
        // Waits until both cards are laid out before reading them.
        TestSupport.idleUntil { rows.childCount == 2 }
        assertEquals(listOf("Portas abrem às 10h", "Cartaz completo"), (0..1).map { text(rows.getChildAt(it), R.id.title) })

        // Two images: a slide opens the info's link. One image: the image opens full screen.
        val slides = rows.getChildAt(0).findViewById<androidx.viewpager.widget.ViewPager>(R.id.slider_pager)
        TestSupport.idleUntil { slides.childCount > 0 }
        // The first card has two images, so a slide tap opens the info's link.
        slides.getChildAt(0).performClick()
        assertEquals("https://event.example/news/1", shadowOf(main).nextStartedActivity.dataString)
        // The second card has one image, so its fullscreen button starts FullScreenImage with the
        // local file's path.
        rows.getChildAt(1).findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val full = shadowOf(main).nextStartedActivity
        assertEquals(pt.aldalor.sam_brasil.FullScreenImage::class.java.name, full.component!!.className)
        assertTrue(full.getStringExtra("ImagePath")!!.endsWith("/files/gold.png"))

        pull(news)
        // Pulling reloads the same two cards, so the count stays 2.
        assertEquals(2, news.listAdapter!!.count)
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        var spins = 0
        // The counter makes idleUntil run 51 rounds, giving a row click time to open anything
        // before the check that news is still on top.
        TestSupport.idleUntil { spins++ > 50 }
        assertTrue(top() === news)
    }

    /** J15: the 360 list shows the downloaded panorama; its tap opens the viewer, which shows the local file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn as on a device
    fun panoramaOpensInTheViewerFromItsDownloadedFile() {
        TestSupport.idleUntil { App.instance.database.get360Items().any { it.filePath.startsWith("file://") } }
        tap<pt.aldalor.sam_brasil.photos.GalleryMenu>(R.id.line1_bt8)
        val rows = list(tap<DetailedList>(R.id.fotografias360))
        assertEquals("Recinto", text(rows.getChildAt(0), R.id.title))
        rows.getChildAt(0).findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val open = shadowOf(main).nextStartedActivity
        // Builds the viewer from the very intent the tap started.
        val viewer = Robolectric.buildActivity(pt.aldalor.sam_brasil.images360.Image360::class.java, open).setup().get()
        // The screen's centre shows the panorama's colour (pano.png), not a layout over it.
        val screen = viewer.window.decorView
        // Draws the whole window into a bitmap, so the check reads what is actually on screen.
        val shot = android.graphics.Bitmap.createBitmap(screen.width, screen.height, android.graphics.Bitmap.Config.ARGB_8888)
        screen.draw(android.graphics.Canvas(shot))
        assertEquals(android.graphics.Color.parseColor("#88aacc"), shot.getPixel(shot.width / 2, shot.height / 2))
    }

    /** J16: the detail's photo opens full screen; a long press saves the image to the gallery or shares it. */
    @Test
    fun fullScreenImageSavesAndSharesTheImage() {
        pt.aldalor.sam_brasil.Utils.startDetailFragment(main, App.instance.database.infoDao.queryForId(2), "Noticias")
        TestSupport.idleUntil { top() is InfoDetailFragment && top()!!.view != null }
        top()!!.requireView().findViewById<View>(R.id.photo).performClick()
        // The intent is read from the application, where the detail's photo tap started it.
        val open = shadowOf(main.application).nextStartedActivity
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val full = Robolectric.buildActivity(pt.aldalor.sam_brasil.FullScreenImage::class.java, open).setup().get()
        val image = full.findViewById<it.sephiroth.android.library.imagezoom.ImageViewTouch>(R.id.imageViewTouch)
        // Waits until the image has loaded as a bitmap, because saving and sharing work on the
        // loaded image.
        TestSupport.idleUntil { image.drawable is android.graphics.drawable.BitmapDrawable }
        // The device's media store makes the thumbnails the save keeps with the image.
        ShadowMediaStore.setStubBitmapForThumbnails(android.graphics.Bitmap.createBitmap(512, 384, android.graphics.Bitmap.Config.ARGB_8888))

        // Each round long-presses the image and picks a list item: item 0 saves the image and item
        // 1 shares it, as the checks below show.
        for (choice in 0..1) {
            image.performLongClick()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, choice, 0)
        }
        assertEquals(main.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        // Saving inserts a row into the media store's external images.
        assertTrue(shadowOf(full.contentResolver).insertStatements.any { it.uri == android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        val share = shadowOf(full).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Sharing sends the image as an EXTRA_STREAM uri.
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM) != null)
    }

    /** J17: the title bar's search finds stored infos and events; a result opens its detail; Back and the title close it. */
    @Test
    fun titleBarSearchFindsItemsAndOpensTheChosenOne() {
        val menu = tap<NewsMenu>(R.id.line1_bt4)
        var search = tap<SearchFragment>(R.id.search)
        // Back closes the search and returns to the menu it was opened from.
        main.onBackPressed()
        TestSupport.idleUntil { top() === menu }

        // T is inferred as SearchFragment from the variable's type.
        search = tap(R.id.search)
        search.requireView().findViewById<EditText>(R.id.search_input).setText("BANDA")
        // "BANDA" finds titles written in lower case, so matching ignores case, and the results
        // include both infos and events.
        assertEquals(setOf("Banda A", "Conversa com a banda", "Concerto Banda A"), search.results.map { it.title }.toSet())
        val results = search.requireView().findViewById<ListView>(R.id.search_results)
        val event = search.results.indexOfFirst { it.title == "Concerto Banda A" }
        results.performItemClick(results.adapter.getView(event, null, results), event, 0)
        TestSupport.idleUntil { top() is CalendarDetailFragment && top()!!.view != null }
        // The chosen event opens in CalendarDetailFragment with id 2.
        assertEquals(2, top()!!.requireArguments().getInt("id"))
        // Opening a result also takes the search screen off the fragment manager.
        assertFalse(main.supportFragmentManager.fragments.any { it is SearchFragment })

        // Tapping the detail's title goes back to the root menu.
        top()!!.requireView().findViewById<View>(R.id.title).performClick()
        TestSupport.idleUntil { top() is MenuXadrez }
    }

    /** J18: the news menu opens news, curiosities by subcategory and partners; the hashtag menu its text and wallpapers. */
    @Test
    fun newsAndHashtagMenusOpenTheirLists() {
        val menu = tap<NewsMenu>(R.id.line1_bt4)
        // The screen is passed in explicitly, because after each tap the top fragment is the
        // opened list and not the menu.
        assertEquals("Noticias", tap<DetailedList>(R.id.noticias, menu).requireArguments().getString("INFO_THEME"))
        val partners = tap<DetailedList>(R.id.parceiros, menu)
        assertEquals("Parceiro A", text(list(partners).getChildAt(0), R.id.title))
        val curiosities = tap<CuriosidadesMenu>(R.id.curiosidades, menu)
        val lifestyle = list(tap<DetailedList>(R.id.lifestyle, curiosities))
        assertEquals(1, lifestyle.adapter.count)
        assertEquals("O que levar", text(lifestyle.getChildAt(0), R.id.title))
        // The Nutricao list is empty, so its adapter is counted directly instead of waiting
        // through list.
        assertEquals(0, tap<DetailedList>(R.id.nutricao, curiosities).listAdapter!!.count)

        // The root menu is found in the fragment manager, because the top fragment is by now a
        // curiosities list.
        val hashtags = tap<pt.aldalor.sam_brasil.HashtagMenu>(R.id.line1_bt10, main.supportFragmentManager.fragments.first { it is MenuXadrez })
        assertEquals("#event #music", text(tap<Hashtagdisplay>(R.id.hashtag, hashtags).requireView(), R.id.texthastag))
        assertEquals("Wallpaper", tap<ImageGrid>(R.id.wallpapers, hashtags).requireArguments().getString("INFO_THEME"))
    }

    /** J20: the tickets tile shows the downloaded tickets page under its title. */
    @Test
    fun webPageShowsTheLinkUnderItsTitle() {
        val page = tap<WebviewSimple>(R.id.line1_bt1)
        assertEquals("INGRESSOS", text(page.requireView(), R.id.title))
        // The web view loads the tickets page's address.
        assertEquals("https://tickets.example/event", shadowOf(page.webView).lastLoadedUrl)
    }

    /** J14: a card view bound again for a card with a few images drops the counter it showed for one with many. */
    @Test
    fun aReusedCardDropsTheImageCounterOfTheCardBefore() {
        // The second news gets six images, more than the dots show.
        val db = App.instance.database
        val second = db.infoDao.queryForId(2)
        // Only images not yet linked to the second news are added, five of them in the order slots
        // 10 to 14, making six in all with its one image.
        val linked = db.lookupImagesFor(second).map { it.id }
        db.imageDao.queryForAll().filter { it.id !in linked }.take(5)
            .forEachIndexed { i, image -> db.imageInfoDao.create(pt.aldalor.backend.database.tables.image.ImageInfo(image, second, 10 + i)) }
        tap<NewsMenu>(R.id.line1_bt4)
        val rows = list(tap<DetailedList>(R.id.noticias))
        // A fresh view for the second card, with six images, shows the counter "1/6".
        val card = rows.adapter.getView(1, null, rows)
        assertEquals("1/6", text(card, R.id.customPageIndicator))
        // Binding the same view again to the first card, which has two images, has to hide the
        // counter it showed before.
        rows.adapter.getView(0, card, rows)
        assertEquals(View.GONE, card.findViewById<View>(R.id.customPageIndicator).visibility)
    }

    /** J10: a list page the system makes again from its saved state shows its rows again. */
    @Test
    fun aListPageMadeAgainFromItsSavedStateShowsItsRows() {
        val artists = tap<ViewPagerWithList>(R.id.line1_bt9)
        val rows = list(page(artists)).adapter.count
        // The new page starts only from the state saved off the shown page, as when the system
        // makes it again.
        val again = ListFragment().apply { setInitialSavedState(artists.childFragmentManager.saveFragmentInstanceState(page(artists))) }
        main.performTransaction(again)
        TestSupport.idleUntil { again.view != null }
        // The rebuilt page shows as many rows as the original did.
        assertEquals(rows, again.listAdapter!!.count)
    }
}
