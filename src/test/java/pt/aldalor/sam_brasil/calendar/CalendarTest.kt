/*
 * Checks the calendar screens against the replacement server's events: the schedule panel, the
 * CalendarMain pager with one Calendar page per day, the room lists, and the link to the device
 * calendar. Each test gets a fresh MainActivity, and download() stores the events first wherever
 * they must exist before a screen opens. The device calendar is played by Robolectric's shadow
 * content resolver, through its recorded inserts, deletions and preset cursors, or by NoCalendar
 * where the provider must refuse. Screens are waited for with TestSupport.idleUntil, because loads
 * and fragment transactions finish on the main looper.
 */
package pt.aldalor.sam_brasil.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.top_five.Schedule

@RunWith(RobolectricTestRunner::class)
class CalendarTest {

    private lateinit var main: MainActivity
    /**
     * A getter, so each read uses the current test's database.
     */
    private val events get() = App.getInstance().database.calendarDao

    @Before
    fun setUp() {
        // Comes before the activity is built so the previous test's DBHelper and activities are
        // dealt with first.
        TestSupport.startBackOffice()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun download() = TestSupport.answer { App.getInstance().backOffice.getCalendar(it, 0, 100) }

    /**
     * Granted on the shadow application; tests that leave this out exercise the refusal path.
     */
    private fun grantCalendar() =
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)

    /**
     * Waits only for the fragment's type in the container, not for its view.
     */
    private inline fun <reified T : Fragment> shown(): T {
        TestSupport.idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) is T }
        return main.supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    /**
     * Collects, depth first in child order, the text of every TextView with that id, so rows are
     * compared in their order on screen.
     */
    private fun texts(v: View, id: Int): List<String> = when {
        v.id == id && v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Opens Schedule directly and returns the container whose children are the event rows, indexed
     * from 0.
     */
    private fun schedulePanel(): LinearLayout {
        main.performTransaction(Schedule())
        return shown<Schedule>().requireView().findViewById(R.id.child_container)
    }

    /** Starts CalendarMain and waits until it has rebuilt its pages after its own download. */
    private fun openCalendar(start: () -> Unit): CalendarMain {
        var first: PagerAdapter? = null
        // Remembers the adapter set when CalendarMain's view is created; CalendarMain sets a new
        // one after its own download. false limits this to main's own fragment manager.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                if (f is CalendarMain) first = v.findViewById<ViewPager>(R.id.viewpager).adapter
            }
        }, false)
        start()
        val calendar = shown<CalendarMain>()
        // !== compares identity, so any new adapter ends the wait.
        TestSupport.idleUntil { calendar.requireView().findViewById<ViewPager>(R.id.viewpager).adapter !== first }
        return calendar
    }

    private fun tapCalendar() { main.findViewById<View>(R.id.tab_calendar).performClick() }

    /**
     * Finds the page for date among CalendarMain's child fragments once its list shows the
     * expected number of rows; singleOrNull gives null while no page or several pages match, so
     * the wait continues.
     */
    private fun day(calendar: CalendarMain, date: String, rows: Int): Calendar {
        var page: Calendar? = null
        TestSupport.idleUntil {
            page = calendar.childFragmentManager.fragments.map { it as Calendar }.singleOrNull { it.date == date && it.view != null }
            page?.listView?.childCount == rows
        }
        return page!!
    }

    private fun icon(row: View) = row.findViewById<ImageView>(R.id.addToGoogleCalendar)

    /** J9 Schedule: the next events, each added to the device calendar from its icon or opened from its row. */
    @Test
    fun schedulePanelListsNextEventsAddsOneToTheDeviceCalendarAndOpensIt() {
        download()
        grantCalendar()
        val panel = schedulePanel()
        // The 2019 event is past and left out; the rest come in start order, then the "see more" row.
        assertEquals(listOf("Abertura", "Concerto Banda A", "Workshop", "Encerramento"), texts(panel, R.id.title))

        // The first row's icon inserts one event: DTSTART must equal the stored beginTimeInMillis,
        // and calendarEventId keeps the id of the inserted row.
        icon(panel.getChildAt(0)).performClick()
        val insert = shadowOf(main.contentResolver).insertStatements.single()
        assertEquals("Abertura", insert.contentValues.getAsString(CalendarContract.Events.TITLE))
        assertEquals(events.queryForId(1).beginTimeInMillis, insert.contentValues.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(1, events.queryForId(1).calendarEventId)

        // A tap on the row itself, not its icon, opens CalendarDetailFragment for the second
        // event.
        panel.getChildAt(1).performClick()
        assertEquals(listOf("Concerto Banda A"), texts(shown<CalendarDetailFragment>().requireView(), R.id.title_main))
    }

    /** J21: the bar opens the calendar; a day tab shows that day, a row its detail; the icon adds and removes it; the bar goes back to the root menu. */
    @Test
    fun calendarFromTheBarMovesBetweenDaysOpensAnEventAddsAndRemovesItAndTheMenuReturns() {
        download()
        grantCalendar()
        val calendar = openCalendar(::tapCalendar)
        val tabs = calendar.requireView().findViewById<TabLayout>(R.id.tab_layout)
        // One tab per day that has events, oldest first, including the past day that the schedule
        // panel leaves out.
        assertEquals(listOf("15/04", "12/06", "13/06", "14/06"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Tab 2 is the third day, and selecting it moves the pager to the same index.
        tabs.getTabAt(2)!!.view.performClick()
        assertEquals(2, calendar.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        val page = day(calendar, "13/06", 1)
        assertEquals(listOf("Workshop"), texts(page.listView, R.id.title))

        val row = page.listView.getChildAt(0)
        val resolver = shadowOf(main.contentResolver)
        // The first tap adds and the second removes: the removal deletes the device event by the
        // id stored when it was added, and calendarEventId goes back to 0.
        icon(row).performClick()
        assertEquals("Workshop", resolver.insertStatements.single().contentValues.getAsString(CalendarContract.Events.TITLE))
        assertEquals(1, events.queryForId(3).calendarEventId)
        icon(row).performClick()
        assertEquals(listOf(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 1)), resolver.deletedUris)
        assertEquals(0, events.queryForId(3).calendarEventId)

        // Goes through the list's item-click listener at position 0, the path a tap on a row
        // takes.
        page.listView.performItemClick(row, 0, 0)
        val detail = shown<CalendarDetailFragment>().requireView()
        assertEquals(listOf("Workshop"), texts(detail, R.id.title_main))
        // The detail shows the day, the start and end hours joined by a dash, and the room under
        // location.
        assertEquals("13/06/2030, 15:00 - 17:00", detail.findViewById<TextView>(R.id.date).text.toString())
        assertEquals("Sala B", detail.findViewById<TextView>(R.id.location).text.toString())

        // Returning to the root menu through the bar leaves the back stack empty.
        TestSupport.tab<MenuXadrez>(main, R.id.tab_menu)
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
    }

    /** J21 rooms: a fixed day, then a room, lists that room's events of that day. */
    @Test
    fun roomsListTheEventsOfOneRoomOnOneDay() {
        download()
        // Nothing in the app starts CalendarDayList; it is opened the way its own buttons open the next screens.
        main.performTransaction(CalendarDayList())
        shown<CalendarDayList>().requireView().findViewById<View>(R.id.button0).performClick()
        val rooms = shown<CalendarLocalList>()
        // The day list's first button leads to the room list, titled with that day.
        assertEquals(listOf("15 ABRIL"), texts(rooms.requireView(), R.id.title))

        // button0 opens the first room, which has one event that day; button1 opens the second
        // room, which has none.
        rooms.requireView().findViewById<View>(R.id.button0).performClick()
        val auditorium = shown<Calendar>()
        TestSupport.idleUntil { auditorium.listView.childCount == 1 }
        assertEquals(listOf("Ensaio"), texts(auditorium.listView, R.id.title))

        rooms.requireView().findViewById<View>(R.id.button1).performClick()
        // Waits for a different Calendar instance, because the container still holds the first
        // one.
        TestSupport.idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container).let { it is Calendar && it !== auditorium } }
        assertEquals(0, (main.supportFragmentManager.findFragmentById(R.id.main_container) as Calendar).listAdapter!!.count)
    }

    @Test
    fun calendarOpenedWithNothingStoredDownloadsTheEventsAndShowsTheirDays() {
        // No download() here: the table is empty, so the days must come from CalendarMain's own
        // download.
        val calendar = openCalendar(::tapCalendar)
        val tabs = calendar.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(4, tabs.tabCount)
        assertEquals(listOf("Abertura", "Concerto Banda A"), texts(day(calendar, "12/06", 2).listView, R.id.title))
    }

    @Test
    fun withoutCalendarPermissionNothingIsAddedAndARefusalOpensTheAppSettings() {
        download()
        val calendar = openCalendar(::tapCalendar)
        icon(day(calendar, "15/04", 1).listView.getChildAt(0)).performClick()
        assertTrue(shadowOf(main.contentResolver).insertStatements.isEmpty())

        // A tap without permission must request it; the request is then answered as denied for
        // every permission asked.
        val request = shadowOf(main).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        TestSupport.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        // A denial sends the user to this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // Event 5 is the one on the tapped day, and it stays unmarked.
        assertEquals(0, events.queryForId(5).calendarEventId)
    }

    @Test
    fun anAddedEventStaysMarkedWhileInTheDeviceCalendarAndIsForgottenOnceGone() {
        download()
        grantCalendar()
        // Events 1 and 2 (12/06) were added before; the device calendar still has the first only.
        for ((id, found) in listOf(1 to 1, 2 to 0)) {
            // Stored ids 41 and 42 mark both events as already added.
            val event = events.queryForId(id).apply { calendarEventId = 40 + id }
            events.update(event)
            // The cursor is registered for the Instances search URI built from begin time, end
            // time and title, so the screen's lookup of each event finds its count.
            val search = CalendarContract.Instances.CONTENT_SEARCH_URI.buildUpon()
            ContentUris.appendId(search, event.beginTimeInMillis)
            ContentUris.appendId(search, event.endTimeInMillis)
            shadowOf(main.contentResolver).setCursor(search.appendPath(event.title).build(), object : BaseCursor() {
                override fun getCount() = found
                override fun close() {}
            })
        }
        // Opening the calendar runs the check: event 1 keeps 41, and event 2 is reset to 0 because
        // its lookup found nothing.
        val page = day(openCalendar(::tapCalendar), "12/06", 2)
        assertEquals(41, events.queryForId(1).calendarEventId)
        assertEquals(0, events.queryForId(2).calendarEventId)
        // createdFromResId tells which drawable each icon was set from; only the still-added first
        // row shows calendar_act.
        val drawables = (0..1).map { shadowOf(icon(page.listView.getChildAt(it)).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.calendar_act, R.drawable.calendar), drawables)
    }

    /** Opened on a chosen day, the calendar shows that day's page. */
    @Test
    fun calendarOpenedOnADayShowsThatDay() {
        download()
        val day = CalendarMain().apply { arguments = Bundle().apply { putString("SelectedDay", "13/06") } }
        val calendar = openCalendar { main.performTransaction(day) }
        assertEquals(2, calendar.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    /** A row view bound again for another event shows that event's hour (none when repeated) and icon; each calendar lookup is closed. */
    @Test
    fun aReusedRowShowsItsOwnEventsHourAndIcon() {
        download()
        grantCalendar()
        // Two events at the same hour; the first is in the device calendar.
        val (first, second) = listOf(1, 2).map { events.queryForId(it).apply { startHour = "10:00" } }
        first.calendarEventId = 41
        var closed = 0
        // A single cursor answers every query with a count of 1 and counts each close.
        shadowOf(main.contentResolver).setCursor(object : BaseCursor() {
            override fun getCount() = 1
            override fun close() { closed++ }
        })
        main.performTransaction(Calendar.newInstance(arrayListOf(first, second), "12/06"))
        val page = TestSupport.shown<Calendar>(main)
        // getView is called directly: row 0 is inflated fresh and then reused as convertView for
        // position 1, as a scrolling list would reuse it.
        val row = page.listAdapter!!.getView(0, null, page.listView)
        page.listAdapter!!.getView(1, row, page.listView)
        // Position 1 repeats position 0's hour, so the hour field is left blank.
        assertEquals("", row.findViewById<TextView>(R.id.day).text.toString())
        // The second event has no calendarEventId, so the reused row must not keep the first
        // event's added icon.
        assertEquals(R.drawable.calendar, shadowOf(icon(row).drawable).createdFromResId)
        assertTrue(closed > 0)
    }

    /** A device with no calendar to take the event refuses it: the icons of the day list and of the schedule panel add nothing. */
    @Test
    fun anEventTheDeviceCalendarRefusesStaysNotAdded() {
        download()
        grantCalendar()
        // Registers NoCalendar for the calendar authority, so calendar queries and inserts reach
        // it.
        Robolectric.setupContentProvider(NoCalendar::class.java, CalendarContract.AUTHORITY)
        icon(day(openCalendar(::tapCalendar), "15/04", 1).listView.getChildAt(0)).performClick()
        icon(schedulePanel().getChildAt(0)).performClick()
        // Event 5 was tapped on the day page and event 1 in the panel; both must stay at 0.
        assertEquals(listOf(0, 0), listOf(5, 1).map { events.queryForId(it).calendarEventId })
    }

    /** The device calendar with no calendar: it finds nothing and refuses inserts. */
    class NoCalendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * query returns no cursor and insert returns no URI; delete and update report no rows
         * changed.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
