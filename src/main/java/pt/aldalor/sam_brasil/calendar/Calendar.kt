/*
 * Shows a day's calendar items in a list fragment and lets each item be added to or removed from
 * the device calendar. A factory stores the items after setArrayList blanks repeated start hours,
 * and onCreateView wraps a copy of them in OrderAdapter. When a theme is set, pull-to-refresh
 * calls update, which checks the back office for a version and then calls performUpdates, which
 * reloads the day's items from the local database into the adapter. Each row's icon is set by
 * setCreateEventOnClick, which checks the stored event id against the device calendar, and a tap
 * goes to addToCalendarClick, which deletes or inserts a CalendarContract event and saves the id
 * through calendarDao. A factory must run before the view is made, since onCreateView needs
 * listCalendar, and also needs date when a theme is set.
 */
package pt.aldalor.sam_brasil.calendar

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.ListFragment

import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.CALENDAR_PERMISSIONS
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom

/**
 * The fields are filled by the companion factories before the fragment is attached, and theme
 * decides whether the toolbar and refresh are shown.
 */
class Calendar : ListFragment() {

    private var cor: String = "#2E3092"

    internal var currentActivity: Activity? = null
    internal lateinit var v: View
    private var theme: String? = null
    /**
     * Holds the items that are shown and clicked. Each refresh replaces it, and a recreated
     * fragment restores it from the saved state under "ITEMS".
     */
    private var listCalendar: List<CalendarItem>? = null
    /**
     * Day and month as "dd/MM", such as "25/04". The part before the first slash becomes the
     * header, and the refresh appends a year so it can be parsed.
     */
    var date: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the key that onCreateView reads back, so a recreated fragment rebuilds its
        // list without going through a factory.
        outState.putParcelableArrayList("ITEMS", listCalendar as ArrayList<CalendarItem>)
        super.onSaveInstanceState(outState)
    }

    // Blanks the start hour of items that share it with the previous item
    private fun setArrayList(myAgenda: List<CalendarItem>) {
        listCalendar = myAgenda

        if (myAgenda.size > 1) {
            // lastHour holds the last start hour that stayed visible, so a run such as 10:00, 10:00,
            // 10:00 becomes 10:00, "", "". This edits the items in place.
            var lastHour = myAgenda[0].startHour
            for (i in 1 until myAgenda.size) {
                val item = myAgenda[i]
                if (item.startHour == lastHour) {
                    item.startHour = ""
                } else {
                    lastHour = item.startHour
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent there is nothing to attach to, so no view is made.
        if (container == null) {
            return null
        }

        v = inflater.inflate(R.layout.listview_default, container, false)
        currentActivity = activity

        if (savedInstanceState != null) {
            listCalendar = savedInstanceState.getParcelableArrayList("ITEMS")
        }

        // The adapter gets its own mutable copy, so setItems can clear that copy without emptying
        // listCalendar.
        listAdapter = OrderAdapter(currentActivity!!, listCalendar!!.toMutableList())


       // An empty or null theme, as the two-argument factory sets, hides the toolbar and turns
       // pull-to-refresh off. Any other theme shows the date header and enables refresh.
       if (theme.isNullOrEmpty()) {
           (v.findViewById<View>(R.id.toolbar)).visibility =View.GONE
           (v.findViewById<View>(R.id.swipe_container)).setEnabled(false)
       } else{
           Utils.navigationBar(v, theme!!, currentActivity!!)


           (v.findViewById<View>(R.id.date_parent)).visibility=View.VISIBLE
           val textView = v.findViewById<TextView>(R.id.date)
           textView.setTypeface(textView.getTypeface(), Typeface.BOLD)
           // Keeps the text before the first slash and adds a fixed month word, so "25/04" shows
           // as "25 ABRIL".
           textView.text = date!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + " ABRIL"


           val swipeLayout = v.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
           swipeLayout.setEnabled(true)
           swipeLayout.setOnRefreshListener {
               // When offline, the spinner is stopped at once, because no callback will come to
               // stop it.
               if (Utils.isOnline(currentActivity!!)) update(swipeLayout)
               else {
                   Toast.makeText(currentActivity!!, this.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                   swipeLayout.setRefreshing(false)
               }
           }
       }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val v = getView()
        val swipeRefreshLayout = v!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        // The container is enabled only for themed instances, so only they hand it the list view.
        if (swipeRefreshLayout.isEnabled)
            swipeRefreshLayout.setMyScrollableView(listView)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val bundle = Bundle()
        // position indexes listCalendar, which matches the adapter's rows because each refresh
        // sets both from the same list.
        bundle.putInt("id", listCalendar!![position].id)
        bundle.putString("theme", theme)
        val calSelected = CalendarDetailFragment()
        calSelected.arguments = bundle
        (activity as MainActivity).performTransaction(calSelected)
    }

    private fun update(swipeLayout: SwipeRefreshCustom) {
        // The response is read as a version number. A response that is not an Int skips the
        // version check and reloads straight away.
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(version: Any?) {
                // isAdded stops a callback that arrives after the fragment is detached from using
                // getString or the activity.
                if (isAdded) {
                    if (version is Int) {
                        // When showUpdateDialog returns false, the reload runs now. When it
                        // returns true, the spinner stops and the dialog's button callback runs
                        // the reload.
                        if (!Utils.showUpdateDialog(version, currentActivity!!, { _: DialogInterface, _: Int -> performUpdates(swipeLayout) }, v.findViewById<TextView>(R.id.update_available))) performUpdates(swipeLayout)
                        else swipeLayout.setRefreshing(false)
                    } else performUpdates(swipeLayout)

                }
            }
        })
    }

    internal fun performUpdates(swipeLayout: SwipeRefreshCustom){
        // A null response means the fetch succeeded, and anything else shows the error toast and
        // leaves the list as it was. On success, the items are read back from the local database
        // rather than taken from the response.
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.setRefreshing(false)
                    if (response == null) {
                        var filterDate: String? = null
                        try {
                            @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("dd/MM/yyyy")
                            // The saved day and month get a fixed year, so "25/04" parses as 25
                            // April 2019, and dayFormat then turns that date into the filter
                            // string passed to the database query.
                            val d = sdf.parse(date!! + "/2019")
                            filterDate = App.instance.backOffice.dayFormat.format(d)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        // setArrayList runs before setItems, so the adapter's copy already has its
                        // repeated hours blanked.
                        listCalendar = App.instance.database.getCurrentCalendarEvents(theme!!, filterDate!!)
                        setArrayList(listCalendar!!)
                        val adapter = listAdapter as OrderAdapter
                        adapter.setItems(listCalendar!!)
                    } else Toast.makeText(currentActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, 0, 100)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denied calendar request shows a message and opens the app's settings page, where the
        // user can grant it.
        if (requestCode == CALENDAR_PERMISSIONS && !Utils.checkGrantedPermissions(grantResults)) {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    /**
     * An inner class, so rows can call the fragment's setCreateEventOnClick. Its list is a
     * separate object from the fragment's.
     */
    internal inner class OrderAdapter(private val context: Context, private val listCalendar: MutableList<CalendarItem>) : BaseAdapter() {

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getItem(i: Int): CalendarItem {
            return listCalendar[i]
        }

        /**
         * Row ids are simply positions.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        fun setItems(list: List<CalendarItem>) {
            // Clears before adding, so the argument must not be this same list object, or it would
            // be emptied before the copy.
            listCalendar.clear()
            listCalendar.addAll(list)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            // Rows are recycled, so every view below is set on each call, which drops values left
            // from the row's previous item.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.calendar_listview_item, parent, false)
            } else row = convertView

            val time = row.findViewById<TextView>(R.id.day)
            val title = row.findViewById<TextView>(R.id.title)
            val resume = row.findViewById<TextView>(R.id.resume)
            val addToCal = row.findViewById<ImageView>(R.id.addToGoogleCalendar)
            // Items blanked by setArrayList show no hour, so a reused row drops the one it showed.
            val calendarItem = listCalendar[position]

            title.text = calendarItem.title
            if (!calendarItem.startHour.isNullOrEmpty()) time.text = calendarItem.startHour else time.text = ""
            var resumeText = ""
            val description = calendarItem.html
            // A null html gives an empty summary.
            if (description != null) resumeText = stripHtml(description)
            resume.text = resumeText
            resume.visibility = View.VISIBLE

            setCreateEventOnClick(addToCal, calendarItem)
            return row
        }
    }

    @Suppress("DEPRECATION")
    fun stripHtml(html: String): String {
        // Android N and later need a mode flag, while older versions use the deprecated
        // one-argument call. Both yield the text without markup.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {


        val begin: Long? = item.beginTimeInMillis
        val end: Long? = item.endTimeInMillis


        // A nonzero calendarEventId means the item was added to the device calendar before. Zero
        // sets the plain icon, which a reused row may not show.
        if (item.calendarEventId!= 0){

            // Check for Calendar and etc Permissions

            if (Utils.checkCalendarPermissions(this)) {
                // With permission, the stored id is checked against the device calendar. An
                // instance in [begin, end] matching the title keeps the active icon. If none is
                // found, the id is reset to 0 and saved, so the next tap inserts instead of
                // deleting. Without permission, the stored id is taken as it is and the active
                // icon shows.
                val eventExist = checkIfEventExistsInCalendar(begin!!, end!!, item.title!!)
                if (eventExist) calendar.setImageResource(R.drawable.calendar_act)
                else {
                    calendar.setImageResource(R.drawable.calendar)
                    item.calendarEventId= 0
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                }
            } else calendar.setImageResource(R.drawable.calendar_act)

        } else calendar.setImageResource(R.drawable.calendar)

        calendar.setOnClickListener {
            // The listener reads item.calendarEventId at tap time, so it sees ids changed by
            // earlier taps on the same row.
            if (Utils.checkCalendarPermissions(this@Calendar)) addToCalendarClick(item, calendar)
        }
    }

    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        var uri: Uri?
        val cr = this.activity!!.contentResolver

        // Works as a toggle: a stored id deletes that event, and zero inserts a new one.
        if (item.calendarEventId != 0) {
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong())
            val rows = cr.delete(uri, null, null)
            // If no row was deleted, the id and the icon stay as they are.
            if (rows > 0) {
                item.calendarEventId= 0
                Toast.makeText(activity, getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.calendar)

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
            if (item.location != null) values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            // This is 0 when no primary Google calendar is found.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))

            val tz = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.id)

            // Without WRITE_CALENDAR, nothing is inserted and no message shows.
            if (ActivityCompat.checkSelfPermission(this.activity!!, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
                // The last path segment of the returned URI is the new event's row id. It is
                // stored as an Int. A refused insert returns no URI, which counts as 0.
                val eventId = java.lang.Long.parseLong(uri?.lastPathSegment ?: "0")
                if (eventId != 0L) {
                    item.calendarEventId= eventId.toInt()
                    Toast.makeText(activity, getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar_act)
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    // Picks the calendar flagged as primary, or the one owned by its own account
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            do {
                // Running out of rows returns 0. The cursor is closed on each return.
                if (!cur!!.moveToNext()) {
                    cur.close()
                    return 0
                }
                // Column indexes follow the projection in queryingCalendar: 0 is _ID, 1 is
                // ACCOUNT_NAME, 3 is OWNER_ACCOUNT and 4 is IS_PRIMARY. The first row in cursor
                // order that matches wins. A null cursor throws inside the try and yields 0.
                if (cur.getString(4) == "1") {
                    return cur.getLong(0).also { cur.close() }
                } else if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0).also { cur.close() }
                }
            } while(true)
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    private fun queryingCalendar(): Cursor? {
        val contentResolver = activity!!.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        // Each Google account name is logged at warning level and copied into emailArr, but the
        // query itself filters only by account type.
        val emailAddresses = AccountManager.get(activity).getAccountsByType("com.google")
        for (i in 0 until emailAddresses.size)
            Log.w("Calendar", "AccountManager : " + emailAddresses[i].name)

        val emailArr = arrayOfNulls<String>(emailAddresses.size)
        for (i in emailAddresses.indices)
            emailArr[i] = emailAddresses[i].name

        val accountType = arrayOf("com.google")
        // The order of these columns fixes the indexes that getPrimaryCalendarId reads.
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.IS_PRIMARY)
        return contentResolver.query(uri, projection, "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))", accountType, null)
    }

    private fun checkIfEventExistsInCalendar(begin: Long, end: Long, title: String): Boolean {
        val projection = arrayOf(CalendarContract.Instances._ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID)
        val cr = activity!!.contentResolver
        // This Instances.query overload takes the title as a search term, so any matching instance
        // within the range counts. use closes the cursor after the count is read.
        val cur = CalendarContract.Instances.query(cr, projection, begin, end, title)
        return cur.use { it.count > 0 }
    }

    companion object {

        /**
         * Leaves theme empty, so the view has no toolbar and no pull-to-refresh.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {
            val f = Calendar()
            f.setArrayList(myAgenda)
            f.theme = ""
            f.date = date
            return f
        }

        /**
         * Also sets the color field, which the shown code only stores.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?, color: String): Calendar {
            val f = Calendar()
            f.setArrayList(myAgenda)
            f.date = date
            f.theme = theme
            f.cor = color
            return f
        }

        /**
         * Same as the four-argument factory, but keeps the default color.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?): Calendar {
            val f = Calendar()
            f.setArrayList(myAgenda)
            f.date = date
            f.theme = theme
            return f
        }
    }
}
