/*
 * Shows calendar events grouped by day in a tabbed ViewPager, one Calendar page per day, and
 * refreshes them from the backend. onCreateView first builds pages from the local database through
 * getAgenda. When the device is online it then calls update, which reads a version through
 * getToken and hands off to performUpdates. performUpdates fetches the calendar, clears the shared
 * collections and calls getAgenda again. The lists fragments and dates share their indexes, and
 * the adapter reads fragments directly, so the three collections must be cleared and refilled
 * together.
 */
package pt.aldalor.sam_brasil.calendar

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom

class CalendarMain : Fragment() {
    lateinit var v: View
    private lateinit var swipeLayout: SwipeRefreshCustom
    private var activity: Activity? = null

    private lateinit var fragments: ArrayList<Calendar>
    /**
     * Holds each day key with that day's events. It is created as a TreeMap, but page order
     * follows dates, not the map's key order.
     */
    private lateinit var agendas: MutableMap<String, ArrayList<CalendarItem>>
    private lateinit var dates: ArrayList<String>
    /**
     * Defaults to the calendar label, but is replaced by the INFO_THEME argument whenever any
     * arguments exist, even if that key is absent.
     */
    private var theme: String? = null
    // -1 until a page is scrolled to, so a first load restores no page over the chosen one.
    private var currentPagerPosition: Int = -1
    /**
     * Formats today's date for matching against dates, so today is found only if the trimmed start
     * dates share this form.
     */
    private val sdf = SimpleDateFormat("dd/MM", Locale.getDefault())

    private var colorTab = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.calendar_main, container, false)
        activity = getActivity()

        fragments = ArrayList()
        agendas = TreeMap()
        dates = ArrayList()

        swipeLayout = v.findViewById<View>(R.id.swipe_container_calendar) as SwipeRefreshCustom
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, no request will end the refresh, so the spinner is stopped here by
                // hand.
                if (Utils.isOnline(activity!!))
                    update()
                else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    swipeLayout.isRefreshing = false
                }
            }
        })

        theme = getString(R.string.calendar_label)
        if (arguments != null)
            theme = arguments!!.getString("INFO_THEME")

        // Shows the data already stored before any network call.
        getAgenda()

        // Runs after the first getAgenda, which may have set this to today's index, so later
        // reloads start from -1 unless a scroll or today's match sets it again.
        currentPagerPosition = -1

        if (Utils.isOnline(activity!!))
            update()


        val toolbar = v.findViewById<View>(R.id.toolbar)
        toolbar.visibility = View.GONE

        return v
    }

    private fun update() {
        App.getInstance().backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The response can arrive after the fragment is detached, and then getString,
                // activity and the views could not be used.
                if (isAdded) {
                    // A non-Int or null response still proceeds to performUpdates. For an Int, a
                    // false result from showUpdateDialog updates at once. Otherwise only the
                    // spinner stops here, and the lambda passed to the dialog runs performUpdates.
                    if (response != null && response is Int) {
                        val version: Int = response
                        // Check if is necessary do an update
                        if (!Utils.showUpdateDialog(version, activity!!, { _, _ ->
                                performUpdates()
                            }, v.findViewById(R.id.update_available))
                        )
                            performUpdates()
                        else
                            swipeLayout.isRefreshing = false
                    } else {
                        // Did not received version
                        performUpdates()
                    }
                }
            }

        })
    }

    internal fun performUpdates() {
        App.getInstance().backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.isRefreshing = false

                    // Only a null response reloads. Any non-null response shows the error toast
                    // instead.
                    if (response == null) {
                        // getAgenda only appends, so without this clearing a reload would
                        // duplicate every day. Notifying first lets the adapter drop its pages
                        // before rebuilding.
                        fragments.clear()
                        agendas.clear()
                        dates.clear()
                        pageAdapter.notifyDataSetChanged()
                        try {
                            getAgenda()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                            .show()
                }

            }
        }, 0, 100)

    }

    private fun getAgenda() {
        val myItems = App.getInstance().database.getCurrentCalendarEvents(DBHelper.NO_LIMIT, false)

        for (event in myItems) {
            // Drops the last five characters of startDate to form the day key, for example a
            // 15-character value keeps its first 10. A startDate shorter than five characters
            // would throw.
            val date = event.startDate.substring(0, event.startDate.length - 5)
            // Events on a known day join its list. A new day also gets appended to dates, so dates
            // holds each key once, in the order the database returned them.
            if (agendas.containsKey(date)) {
                val items = agendas[date]
                items!!.add(event)
                agendas[date] = items
            } else {
                val items = ArrayList<CalendarItem>()
                items.add(event)
                agendas[date] = items
                dates.add(date)
            }
        }
        // Loops over dates by index. For events on days B then A, the order is dates [B, A] and
        // pages [B, A], even though the TreeMap orders them A, B.
        for (j in agendas.keys.indices) {
            val calendar = Calendar.newInstance(agendas[dates[j]]!!, dates[j], theme, colorTab)
            fragments.add(calendar)
        }
        // With no events, one empty page with a null date keeps the pager non-empty, and its tab
        // title becomes "".
        if (agendas.keys.size == 0)
            fragments.add(Calendar.newInstance(ArrayList(), null))

        // Set the viewpager for the current day
        val viewPager = v.findViewById<View>(R.id.viewpager) as ViewPager
        // Each load gets a fresh adapter, bound to the child fragment manager.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager.adapter = pageAdapter


        // User clicked on a specific day, than we jump to that day
        if (arguments != null) {
            if (arguments!!.containsKey("SelectedDay")) {
                val visit = arguments!!.getString("SelectedDay")
                var changed = false
                // Dates are unique, so at most one page matches. If none matches, the no-content
                // panel replaces the swipe layout.
                for (i in fragments.indices) {
                    if (fragments[i].date == visit) {
                        viewPager.currentItem = i
                        changed = true
                    }
                }
                if (!changed) {
                    val ll = v.findViewById<View>(R.id.no_content_available)
                    ll.visibility = View.VISIBLE
                    swipeLayout.visibility = View.GONE
                }
            }
        }


        // A reload builds a new listener, so the ones of earlier loads are dropped first.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                try {
                    // Gives the custom swipe layout the visible page's listView once that page has
                    // a view, and records the position for later reloads. Any exception here is
                    // dropped.
                    if (fragments.size > 0 && fragments[position] != null) {
                        if (fragments[position].view != null) {
                            if (fragments[position].listView != null) {
                                swipeLayout.setMyScrollableView(fragments[position].listView)
                            }
                        }
                    }
                    currentPagerPosition = position
                } catch (ignored: Exception) {
                    // Do nothing
                }

            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is allowed only while the pager is idle, so horizontal swipes do not
                // trigger a pull-to-refresh.
                swipeLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val tabLayout = v.findViewById<View>(R.id.tab_layout) as TabLayout
        tabLayout.setupWithViewPager(viewPager)
        // Posted so the tab layout has been measured. Tabs fill the width when the layout is
        // narrower than the stored SCREEN_WIDTH (default 1080), and scroll otherwise.
        tabLayout.post {
            if (tabLayout.width < App.getInstance().preferences.getInt("SCREEN_WIDTH", 1080)) {
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            } else {
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }


        // If today exists as one current day, jump to it, unless the user clicked on a day!
        if (dates.size >= 1 && arguments?.containsKey("SelectedDay") != true) {
            val targetDate = sdf.format(Date())
            if (dates.contains(targetDate)) {
                for (i in dates.indices) {
                    if (dates[i] == targetDate) {
                        viewPager.currentItem = i
                        currentPagerPosition = i
                        break
                    }
                }
            }
        }
        // Reapplies today's index or the last scrolled page after the adapter was replaced.
        if (currentPagerPosition != -1)
            viewPager.currentItem = currentPagerPosition

    }

    /**
     * Pages come straight from fragments, so the page count changes as soon as that list changes.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence {
            return if (fragments.size > 0)
                fragments[position].date ?: ""
            else
                ""
        }
    }

    /**
     * Assigned in getAgenda, which always runs in onCreateView before performUpdates can use it.
     */
    private lateinit var pageAdapter: MyPageFragmentAdapter

}
