/*
 * Builds the schedule section of the main menu: it lists a limited number of calendar items from
 * the app database, each with a calendar icon that adds the event to or removes it from the
 * device's Google calendar. The local item's calendarEventId links it to a device event, with 0
 * meaning no link. When rows are built, a nonzero link is checked against the device calendar and
 * reset to 0 if the event is gone. A tap on the icon deletes the linked event or inserts a new one
 * into the primary Google calendar, then saves the new link locally and swaps the icon.
 */
package pt.aldalor.sam_brasil.main_menu.top_five

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import java.sql.SQLException
import java.util.TimeZone
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.main_menu.MAX_ELEMENTS

class Schedule : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.top_five_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dataList: List<CalendarItem>

        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
        val database = App.instance.database
        // MAX_ELEMENTS caps how many events are shown.
        dataList = database.getCurrentCalendarEvents(MAX_ELEMENTS, true)

        if (dataList.isEmpty()) {
            val layoutToFill = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, layoutToFill)
            layoutToFill.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.findViewById<LinearLayout>(R.id.child_container).addView(layoutToFill)
        } else {
            for (i in 0 until dataList.size) {
                val listItem = layoutInflater.inflate(R.layout.listview_item_calendar, null)

                val currentItem = dataList[i]
                try {
                    Utils.fillImageView(
                        this,
                        listItem.findViewById(R.id.image) as ImageView,
                        currentItem,
                        false,
                        hideIfNullImage = false,
                        isCircle = false
                    )
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                val title = listItem.findViewById<TextView>(R.id.title)
                title.text = currentItem.title
                // Location is set directly, with no visibility change when it is missing.
                listItem.findViewById<TextView>(R.id.subtitle).text = currentItem.location
                listItem.findViewById<TextView>(R.id.date).text = currentItem.formatedDate

                listItem.setOnClickListener {
                    // The detail screen gets the calendar label string rather than a theme
                    // constant.
                    Utils.startDetailFragment(activity as MainActivity, currentItem, getString(R.string.calendar_label))
                }

                val calendar = listItem.findViewById(R.id.addToGoogleCalendar) as ImageView

                //if event exists in calendar, mark it
                setCreateEventOnClick(calendar, currentItem)

                view.findViewById<LinearLayout>(R.id.child_container).addView(listItem)

            }

            val seeMore = layoutInflater.inflate(R.layout.layout_see_more, null)
            seeMore.setOnClickListener {
                (activity as MainActivity).goToCalendar()
            }
            view.findViewById<LinearLayout>(R.id.child_container).addView(seeMore)
        }

    }

    /**
     * Sets the icon from the link state and wires the toggle click; the check must run before the
     * click so a stale link is cleared and the next tap inserts instead of trying to delete a
     * missing event.
     */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis
        // A nonzero id means the item was previously added; the stored times and title must then
        // be non-null or the !! throws.
        if (item.calendarEventId != 0) {
            val itemCheckExists = checkIfEventExistsInCalendar(beginTime!!, endTime!!, item.title!!)
            //if the event exists in the local db, but not in google calendar, change the local db to default
            if (itemCheckExists) {
                calendar.setImageResource(R.drawable.calendar)
            } else {
                calendar.setImageResource(R.drawable.ic_calendar_main)
                // Clears the stale link and saves it, so later screens start from the "not added"
                // state.
                item.calendarEventId = 0
                try {
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        }
        // The toggle runs only when the permission check passes.
        calendar.setOnClickListener {
            if (Utils.checkCalendarPermissions(this)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Toggles the device event: a linked item is deleted by its id, an unlinked one is inserted,
     * and in both cases the local row is saved only after the provider reports success.
     */
    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        val cr: ContentResolver = activity!!.contentResolver

        if (item.calendarEventId != 0) {
            val deleteUri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId!!.toLong())
            // Deletes by event id appended to the Events URI, so other events with the same title
            // are left alone.
            val rows: Int = cr.delete(deleteUri, null, null)
            // If no row was deleted, the link, icon and local row stay unchanged.
            if (rows > 0) {
                item.calendarEventId = 0
                Toast.makeText(activity, getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.ic_calendar_main)
                try {
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        } else {

            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            // Location is added only when present; begin, end, title and description are always
            // put.
            if (item.location != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            }
            // The target calendar comes from the Google calendars query; when none qualifies the
            // id falls back to 0.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            val timeZone = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)

            // The insert runs only with WRITE_CALENDAR granted; otherwise the tap does nothing.
            if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.WRITE_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
                // The new id is the last path segment of the returned URI; for example,
                // .../events/42 gives 42. It is narrowed to Int to fit calendarEventId. A refused
                // insert returns no URI, which counts as 0.
                val eventID = (uri?.lastPathSegment ?: "0").toLong()
                // With no id, nothing is saved and the icon stays as it was.
                if (eventID != 0L) {
                    val intEventID = eventID.toInt()
                    item.calendarEventId = intEventID
                    Toast.makeText(activity, getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar)
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Picks an id from the Google calendars cursor, whose column 0 is _ID, 1 ACCOUNT_NAME, 3
     * OWNER_ACCOUNT and 4 IS_PRIMARY. It returns the first row that is marked primary or, when
     * IS_PRIMARY is null, whose account name equals its owner account; e.g. a row (7, "a", name,
     * "a", null) returns 7.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {

        try {
            while (cur!!.moveToNext()) {
                // IS_PRIMARY is read as a string, so primary rows hold "1".
                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0).also { cur.close() }
                }
                // Fallback for rows where the primary flag is not set.
                if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0).also { cur.close() }

                }
            }

            cur.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when no row qualifies or when reading fails, including a null cursor, whose !!
        // throws into the catch.
        return 0


    }

    /**
     * Returns a cursor over Google account calendars with the columns that getPrimaryCalendarId
     * reads by index; the caller closes it.
     */
    private fun queryingCalendar(): Cursor? {
        val contentResolver: ContentResolver = activity!!.contentResolver
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI

        val am = AccountManager.get(activity)
        val accounts = am.getAccountsByType("com.google")

        var accountNames: Array<String?> = arrayOfNulls<String>(accounts.size)

        for (i in accounts.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            accountNames[i] = accounts[i].name
        }


        // Limits rows to calendars whose account type is com.google, bound through selArgs.
        val selection = "((account_type = ?))"

        val selArgs = arrayOf("com.google")

        // The order of these columns fixes the indexes used in getPrimaryCalendarId.
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.IS_PRIMARY
        )

        return contentResolver.query(uri, projection, selection, selArgs, null)

    }

    /**
     * Reports whether the device calendar holds any instance in the given time range that matches
     * the title as a search term.
     */
    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {

        val INSTANCE_PROJECTION = arrayOf(
            CalendarContract.Instances._ID,           // 0
            CalendarContract.Instances.BEGIN,         // 1
            CalendarContract.Instances.END,           // 2
            CalendarContract.Instances.EVENT_ID       // 3
        )

        // This overload searches instances between beginTime and endTime for the given text, so a
        // renamed or moved event is not found.
        val cur = CalendarContract.Instances.query(
            activity!!.contentResolver,
            INSTANCE_PROJECTION,
            beginTime,
            endTime,
            title
        )
        // use closes the cursor after reading its count.
        val count = cur.use { it.count }
        return count > 0

    }

}
