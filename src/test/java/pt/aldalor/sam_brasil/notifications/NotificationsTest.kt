/*
 * Tests push notifications end to end under Robolectric: FirebaseMessagingService turns a data
 * message into a system notification, LoadingScreen routes the tap intent of that notification,
 * and MainActivity opens the screen its extras name. launch runs LoadingScreen, clicking through
 * the first-run download dialog, and returns the intent LoadingScreen starts; main builds
 * MainActivity from it, so launch followed by main is a cold start. Read state is checked by
 * fetching the back office's notification history over HTTP. Every MainActivity built is recorded
 * in opened so tearDown can stop its banner timers.
 */
package pt.aldalor.sam_brasil.notifications

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.LoadingScreen
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil._libraries.notifications.FirebaseMessagingService
import pt.aldalor.sam_brasil.calendar.CalendarDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.More
import java.net.URL
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * A getter, so it reads the current test's application on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * JUnit creates a new test instance for each test, so this list only holds the controllers of
     * the running test.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() = TestSupport.startBackOffice()

    /** Stopping the screens stops their banner timers, which would go on ticking into later tests. */
    @After
    fun tearDown() = opened.forEach { it.pause().stop() }

    /** Runs LoadingScreen with the intent (the launcher's, or a tapped notification's) and answers what it starts. */
    private fun launch(intent: Intent = Intent(app, LoadingScreen::class.java)): Intent {
        val loading = Robolectric.buildActivity(LoadingScreen::class.java, intent).setup().get()
        TestSupport.idleUntil {
            // True once LoadingScreen has started an activity; until then it clicks the positive
            // button of any showing dialog and yields false so the wait goes on. peek leaves the
            // intent queued for the nextStartedActivity call below.
            shadowOf(loading).peekNextStartedActivity() != null || false.also {
                // A first run asks before downloading the content.
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            }
        }
        // Returns and consumes the intent LoadingScreen started.
        return shadowOf(loading).nextStartedActivity
    }

    /**
     * Each controller goes into opened so tearDown can pause and stop it after the test.
     */
    private fun main(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }

    private fun startApp() = main(launch())

    /** Hands a push to the service as the host does (on a worker thread) and answers the notification shown with its title. */
    private fun push(title: String, vararg data: Pair<String, String>,
                     service: FirebaseMessagingService = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()): Notification? {
        // Title and body go in as data keys; the caller's pairs are added with +, so they can add
        // keys such as type, contentID and url or replace the defaults.
        val message = RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .setData(mapOf("gcm.n.e" to "1", "gcm.n.title" to title, "gcm.n.body" to "Corpo") + data).build()
        // onMessageReceived runs on its own thread as on a device, and the wait below ends only
        // when that thread is done, so the notification is posted before it is searched for.
        val worker = thread { service.onMessageReceived(message) }
        TestSupport.idleUntil { !worker.isAlive }
        // Notifications are matched by title, so each push in a test uses a distinct one; null
        // means nothing with that title was posted.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    /**
     * The content intent's saved intent is what the system sends on a tap; the !! makes a missing
     * notification fail here.
     */
    private fun tapTarget(n: Notification?): Intent = shadowOf(n!!.contentIntent).savedIntent

    /**
     * All pushes share this channel id; the tests read its name after each push, and the asserts
     * expect it to carry the category of the latest one.
     */
    private fun channelName() = app.getSystemService(NotificationManager::class.java).getNotificationChannel("my_channel_01").name

    /**
     * True when any fragment of type F has the given value under the "id" argument, which is how
     * the detail screens are checked to show the right item.
     */
    private inline fun <reified F : Fragment> MainActivity.shows(id: Int) =
            supportFragmentManager.fragments.any { it is F && it.arguments?.getInt("id") == id }

    /** The ids of the notifications the back office replacement still lists as unread for the device. */
    private fun unread(token: String) = Regex("\"ID\":(\\d+)").findAll(
            URL(System.getProperty("backoffice.url") + "Notifications/NotificationHistory/?device_token=$token").readText())
            .map { it.groupValues[1].toInt() }.toList()

    /** J3: each push type shows its notification, whose tap leads where the type says; UseNotifications off shows nothing. */
    @Test
    fun eachPushTypeShowsItsNotification() {
        startApp()

        // Type 2 with a contentID is an info item: the channel takes the item's category name and
        // the tap goes to LoadingScreen with the item id and category as extras.
        val info = push("Info", "type" to "2", "contentID" to "1", "notificationID" to "2")
        assertEquals("Noticias", channelName())
        assertEquals(LoadingScreen::class.java.name, tapTarget(info).component!!.className)
        assertEquals(1, tapTarget(info).getIntExtra("Notification_InfoId", -1))
        assertEquals("Noticias", tapTarget(info).getStringExtra("Notification_Category"))

        // Type 1 routes to a calendar item, and the channel takes the calendar label.
        val calendar = push("Agenda", "type" to "1", "contentID" to "1", "notificationID" to "3")
        assertEquals(app.getString(R.string.calendar_label), channelName())
        assertEquals(1, tapTarget(calendar).getIntExtra("Notification_CalendarId", -1))

        // Type 0 carries only a notification id, which the tap intent passes on.
        val informative = push("Aviso", "type" to "0", "notificationID" to "1")
        assertEquals(LoadingScreen::class.java.name, tapTarget(informative).component!!.className)
        assertEquals(1, tapTarget(informative).getIntExtra("Notification_notificationID", -1))

        // Type 3 carries a url, which becomes the tap intent's data.
        assertEquals("https://partner.example", tapTarget(push("Link", "type" to "3", "url" to "https://partner.example")).dataString)

        // With UseNotifications off the service posts no notification, so push returns null.
        App.instance.preferences.edit().putBoolean("UseNotifications", false).apply()
        assertNull(push("Silêncio", "type" to "0", "notificationID" to "4"))
    }

    /** A notification shows its own item's image: none left from an earlier message, none when the image fails to load. */
    @Test
    fun aNotificationShowsOnlyItsOwnItemsImage() {
        startApp()
        // One service instance handles all three pushes, so an image kept from an earlier message
        // would show up on a later one.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        assertNotNull(push("Com imagem", "type" to "2", "contentID" to "1", "notificationID" to "2", service = service)!!.getLargeIcon())
        // A type 0 push has no item, so it must have no large icon even right after one that had.
        assertNull(push("Aviso", "type" to "0", "notificationID" to "1", service = service)!!.getLargeIcon())
        // Every stored image is pointed at a file the back office does not serve, so the image
        // load fails.
        App.instance.database.imageDao.updateRaw("UPDATE image SET sourceLink = ?", System.getProperty("backoffice.url") + "files/missing.png")
        val failed = push("Sem imagem", "type" to "2", "contentID" to "1", "notificationID" to "2", service = service)
        assertNotNull(failed)
        // The notification is still posted, only without a large icon.
        assertNull(failed!!.getLargeIcon())
    }

    /** J2: tapping an info notification while the app runs opens that item and reports the notification read. */
    @Test
    fun tappingANotificationOpensItsItemAndReportsItRead() {
        val main = startApp()
        // The token Firebase gave this device (its servers are not reachable here).
        App.instance.preferences.edit().putString("NotificationCode", "h13-tap").apply()

        val notification = push("Portas", "type" to "2", "contentID" to "1", "notificationID" to "2")
        // The tap intent goes through LoadingScreen first, and the intent it then starts reaches
        // the running MainActivity as a new intent.
        main.newIntent(launch(tapTarget(notification)))

        TestSupport.idleUntil { main.get().shows<InfoDetailFragment>(1) }
        // The read report is sent asynchronously, so this waits until notification 2 leaves the
        // unread list for the stored token.
        TestSupport.idleUntil { 2 !in unread("h13-tap") }
    }

    /** J2: the launcher's push extras and the extras handed to MainActivity open the matching screen. */
    @Test
    fun notificationExtrasOpenTheMatchingScreen() {
        // A push the system tray showed hands its data (theme, contentID) to the launcher.
        val main = main(launch(Intent(app, LoadingScreen::class.java).putExtra("theme", "Noticias").putExtra("contentID", "2")))
        // The contentID extra is the string "2" and still opens info item 2.
        TestSupport.idleUntil { main.get().shows<InfoDetailFragment>(2) }

        // A new intent to the running MainActivity switches screens without going through
        // LoadingScreen.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("Notification_CalendarId", 1))
        TestSupport.idleUntil { main.get().shows<CalendarDetailFragment>(1) }

        // An item not stored locally is fetched from the back office first.
        App.instance.database.infoDao.deleteById(1)
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("Notification_InfoId", 1).putExtra("Notification_Category", "Noticias"))
        TestSupport.idleUntil { main.get().shows<InfoDetailFragment>(1) }

        // A link opens in the browser instead of the app.
        val opened = launch(Intent(app, LoadingScreen::class.java).putExtra("url", "https://tickets.example/event"))
        assertEquals(Intent.ACTION_VIEW to "https://tickets.example/event", opened.action to opened.dataString)
    }

    /** J4: More's notifications button lists the device's notifications; a swipe reports one read and removes its row. */
    @Test
    fun historyListsTheNotificationsAndASwipeMarksOneRead() {
        // startApp answers the controller; get() unwraps the activity.
        val main = startApp().get()
        // Selecting the More tab first puts its notifications button in the activity's views.
        TestSupport.tab<More>(main, R.id.tab_more)
        main.findViewById<View>(R.id.notification_history).performClick()

        // A lambda, so each call finds the latest NotificationsHistory again; opening the history
        // a second time creates a new list.
        val list = { main.supportFragmentManager.fragments.filterIsInstance<NotificationsHistory>().lastOrNull()?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Both the adapter count and the laid-out children are awaited, because rows are read as
        // child views next.
        TestSupport.idleUntil { list()?.adapter?.itemCount == 2 && list()!!.childCount == 2 }
        val rows = list()!!
        // Each row shows its notification's date.
        assertEquals(listOf("10/06/2030 09:00", "12/06/2030 08:30"), (0..1).map { rows.getChildAt(it).findViewById<TextView>(R.id.date).text.toString() })
        // The first row's id is kept before the swipe, which removes that row.
        val first = (rows.adapter as HistoryAdapter).getItem(0).notificationId

        // A finger drags the first row across the list.
        val row = rows.getChildAt(0)
        // The touch runs along the vertical middle of the row.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, y, 0))
        // Ten moves of a tenth of the list width each, 10 ms apart, carry the finger from x 5 to
        // about the full width, far enough for the swipe to dismiss the row.
        for (i in 1..10) rows.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 5f + i * rows.width / 10f, y, 0))
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, rows.width.toFloat(), y, 0))

        // The row leaves the list first; the read report reaches the back office later.
        TestSupport.idleUntil { rows.adapter!!.itemCount == 1 }
        // listOf(1, 2) - first leaves only the id of the row not swiped, so exactly that one may
        // still be unread.
        TestSupport.idleUntil { unread("") == listOf(1, 2) - first }

        // With no push token stored, the history opened again leaves the read one out.
        TestSupport.tab<More>(main, R.id.tab_more)
        main.findViewById<View>(R.id.notification_history).performClick()
        // Waits for a new list instance, not the old rows, holding one item.
        TestSupport.idleUntil { list().let { it != null && it !== rows && it.adapter?.itemCount == 1 } }
        // The remaining row must be the one that was not swiped.
        assertNotEquals(first, (list()!!.adapter as HistoryAdapter).getItem(0).notificationId)
    }

    /** J5: a full-screen banner shown until closed opens its link when tapped, and the return from the link goes on to the main screen. */
    @Test
    fun aTappedFullScreenBannerGoesOnToTheMainScreen() {
        startApp()
        // autoClose 0 keeps the full-screen banner up until it is closed, so the test can tap it.
        App.instance.database.publicityDao.updateRaw("UPDATE publicity SET autoClose = 0")
        // This second LoadingScreen starts after startApp has filled the database, so the stored
        // banner is there to show.
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup()
        val banner = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.fullScreenBanner) }
        TestSupport.idleUntil { banner() != null }
        // Tapping the banner starts an activity with the banner's link as its data.
        banner()!!.performClick()
        assertEquals("https://tickets.example/event", shadowOf(loading.get()).nextStartedActivity.dataString)
        // Pausing and resuming is the return from the link; after it LoadingScreen is expected to
        // go on to MainActivity.
        loading.pause().resume()
        TestSupport.idleUntil { shadowOf(loading.get()).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(loading.get()).nextStartedActivity.component!!.className)
    }

    /** J5: the house banners rotate at the bottom, count prints and clicks, and a click opens the banner's URL. */
    @Test
    fun bannersRotateAndAClickOpensItsUrl() {
        val main = startApp().get()
        // The menu fragment must have a view before its tile can be clicked.
        TestSupport.idleUntil { main.supportFragmentManager.fragments.any { it is MenuXadrez && it.view != null } }
        main.findViewById<View>(R.id.line1_bt10).performClick()

        val banner = main.findViewById<ImageButton>(R.id.mainActivityBanner)
        // The banner only has a click listener once one is shown, so this waits for the first.
        TestSupport.idleUntil { banner.hasOnClickListeners() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainActivityBannerLayout).visibility)
        // The current listener is kept to tell when the rotation has swapped it.
        val shown = shadowOf(banner).onClickListener
        banner.performClick()
        assertEquals("https://partner.example", shadowOf(main).nextStartedActivity.dataString)
        val counted = App.instance.database.publicityDao.queryForId(1)
        // Prints and clicks are counted on the publicity row with id 1; >= allows extra prints
        // from rotation.
        assertTrue(counted.numberOfPrints >= 1 && counted.numberOfClicks >= 1)

        // The next tick (5 s) shows the next banner; a link without a scheme gets http://.
        TestSupport.idleUntil { shadowOf(banner).onClickListener !== shown }
        banner.performClick()
        assertEquals("http://sponsor.example", shadowOf(main).nextStartedActivity.dataString)

        // Going back from the tile's screen hides the banner layout.
        main.onBackPressed()
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainActivityBannerLayout).visibility)
    }
}
