/*
 * Shows one theme's stored items as ViewPager pages, one ListFragment per category key, inside a
 * pull-to-refresh layout. onCreateView reads the theme from the arguments and builds the pages
 * from the local database through getInfo. When the device is online, it also calls update, which
 * fetches a token and then runs performUpdates to ask the server for the theme's items. A
 * successful server reply empties the shared fragments list and category map, then calls getInfo
 * again, so the pages are rebuilt from the database. The inner adapter reads the fragments list
 * directly, so that list must be filled before the adapter is installed.
 */
package pt.aldalor.sam_brasil.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import java.sql.SQLException
import java.util.TreeMap
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.main_menu.ARTIGOS_THEME

class ViewPagerWithList : Fragment() {
    private var theme: String? = null

    private var preferences: SharedPreferences? = null
    private var progressLoad: ProgressDialog? = null

    @JvmField
    var activity: Activity? = null

    @JvmField
    var swipeLayout: SwipeRefreshCustom? = null

    private var fragments: ArrayList<ListFragment>? = null
    /**
     * Category name to items; because this is a TreeMap, its keys iterate in sorted order, and
     * that order becomes the page order in getInfo.
     */
    private var infos: MutableMap<String, ArrayList<*>>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var viewPager: ViewPager? = null
    /**
     * Last page reported by onPageScrolled; -1 means no page has been scrolled yet, so getInfo
     * leaves the pager on its default page.
     */
    private var currentPagerPosition = 0
    private var v: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val arguments = requireArguments()
        theme = arguments.getString("INFO_THEME")
        v = inflater.inflate(R.layout.lists_viewpager, container, false)

        viewPager = v!!.findViewById(R.id.viewpager)
        activity = getActivity()
        preferences = App.instance.preferences

        fragments = ArrayList()

        infos = TreeMap()
        swipeLayout = v!!.findViewById(R.id.swipe_container)
        progressLoad = ProgressDialog(activity)
        progressLoad?.isIndeterminate = true
        progressLoad?.setCancelable(false)
        currentPagerPosition = -1

        if (theme == ARTIGOS_THEME) v!!.findViewById<View>(R.id.toolbar).visibility = View.GONE
        else Utils.navigationBar(v!!, theme!!, requireActivity())

        // The server refresh runs asynchronously, so the getInfo call below shows the data already
        // in the database in the meantime.
        if (Utils.isOnline(requireActivity())) {
            update()
        }

        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(requireActivity())) {
                update()
            } else {
                Toast.makeText(
                    requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT
                ).show()
                // Stops the spinner that the swipe gesture just started, since no request will run
                // to stop it.
                swipeLayout!!.isRefreshing = false
            }
        }

        // An SQLException thrown by the database query is only printed, which leaves the pager
        // with no adapter.
        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return v
    }

    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // Replies can arrive after the fragment has been detached, when getString, view
                // and requireActivity would throw.
                if (!isAdded) {
                    return
                }
                // An Int response may trigger the app update dialog; otherwise refresh right away
                if (response is Int) {
                    // When showUpdateDialog returns true, the dialog is shown and its button
                    // callback runs performUpdates later, so only the spinner is stopped here.
                    if (!Utils.showUpdateDialog(response,
                            activity!!,
                            { _, _ -> performUpdates() },
                            view!!.findViewById<TextView>(R.id.update_available)
                        )
                    ) {
                        performUpdates()
                    } else {
                        swipeLayout!!.isRefreshing = false
                    }
                } else {
                    performUpdates()
                }
            }
        })
    }

    fun performUpdates() {
        // Highlights use their own request set; every other theme asks the back office for its
        // items, passing 0 and 100 as the last two arguments.
        if (theme == getString(R.string.highlights_label)) {
            Utils.performHighlightsRequests(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) {
                        return
                    }
                    swipeLayout!!.isRefreshing = false
                    // A null response means success: the old pages and categories are dropped and
                    // the adapter is told the list is empty before getInfo rebuilds both.
                    if (response == null) {
                        fragments!!.clear()
                        infos!!.clear()

                        pageAdapter!!.notifyDataSetChanged()

                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        Toast.makeText(
                            activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        } else {
            App.instance.backOffice.getInfos(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) {
                        return
                    }

                    swipeLayout!!.isRefreshing = false

                    if (response == null) {
                        fragments!!.clear()
                        infos!!.clear()

                        pageAdapter!!.notifyDataSetChanged()

                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        Toast.makeText(
                            activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }, theme!!, 0, 100)
        }
    }

    /**
     * Appends one fragment per category key to fragments and installs a new adapter, so callers
     * that reload must clear fragments first or every page would be added a second time.
     */
    private fun getInfo() {
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        // The first entry of BuildConfig.THEMES_ARRAY_NOT_PARSED is queried by createdOn with a
        // false flag, highlights use their own query, and any other theme is queried by orderValue
        // with a true flag.
        val infoItems: List<*>?
        if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0])
        {
            infoItems = App.instance.database.getInfoItemsFiltered(
                "category", theme, DBHelper.NO_LIMIT, "createdOn", false
            )
        } else if (theme == getString(R.string.highlights_label)) {
            infoItems = App.instance.database.getHighlights(DBHelper.NO_LIMIT)
        } else {
            infoItems = App.instance.database.getInfoItemsFiltered(
                "category", theme, DBHelper.NO_LIMIT, "orderValue", true
            )
        }

        // All items are filed under the single no-subcategory key, so after this line the map
        // holds one key and the loop below builds exactly one page.
        infos!![resources.getString(R.string.info_sem_subcategoria)] = infoItems as ArrayList<*>

        for (category in infos!!.keys) {
            fragments!!.add(ListFragment.newInstance(infos!![category], theme!!, category))
        }

        if (infos!!.keys.size == 0) {
            fragments!!.add(ListFragment.newInstance(ArrayList<Any?>(), theme!!))
        }

        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter
        // A reload builds a new listener, so the ones of earlier loads are dropped first.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Skips pages whose view or list view has not been created yet, which happens
                // while the pager is still instantiating them.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position]
                        .view != null && fragments!![position].listView != null
                ) {
                    // Hands the list of the page being scrolled onto to the refresh layout, so the
                    // layout tracks the list that is actually visible.
                    swipeLayout!!.setMyScrollableView(fragments!![position].listView!!)
                }
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is enabled only while the pager is idle, so it stays off while the user
                // drags between pages or the pager settles.
                swipeLayout!!.isEnabled = (state == ViewPager.SCROLL_STATE_IDLE)
            }
        })

        val pagerTabStrip = v!!.findViewById<View?>(R.id.pagertabstrip) as PagerTabStrip
        // A single page needs no tabs; for example, the one no-subcategory page gives size 1, so
        // the strip is hidden.
        if (fragments!!.size <= 1) pagerTabStrip.visibility = View.GONE
        else pagerTabStrip.visibility = View.VISIBLE

        if (progressLoad != null && progressLoad!!.isShowing) {
            progressLoad!!.dismiss()
        }
        // Restore the page that was shown before the data was reloaded
        if (currentPagerPosition != -1) {
            viewPager!!.currentItem = currentPagerPosition
        }
    }

    /**
     * Serves the prebuilt instances in fragments instead of creating new ones, so its count and
     * items always follow the current contents of that list.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm
    ) {
        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // The title is the page's subcategory, or an empty string when the subcategory is null
            // or there are no pages.
            return if (fragments!!.size > 0) fragments!![position].subcategory ?: "" else ""
        }
    }
}
