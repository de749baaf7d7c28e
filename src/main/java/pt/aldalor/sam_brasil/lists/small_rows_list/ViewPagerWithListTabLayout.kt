/*
 * Shows a theme's info items as a tabbed pager with one ListFragment page per subcategory, built
 * from the local database and refreshed from the back office. onCreateView reads the theme, loads
 * its subcategories, builds the views and calls getInfo for the first fill. When online it also
 * calls update, which checks the token and may show an update dialog before performUpdates runs;
 * swipe-to-refresh takes the same path. A null response from the back office counts as success:
 * the fragment then clears fragments and infos, notifies the adapter and calls getInfo again to
 * rebuild every page.
 */
package pt.aldalor.sam_brasil.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.MagicViewPager
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.main_menu.ARTIGOS_THEME
import pt.aldalor.sam_brasil.main_menu.NEWS_THEME

class ViewPagerWithListTabLayout : androidx.fragment.app.Fragment() {

    /**
     * Subcategory id to its items, in LinkedHashMap insertion order, so tab order follows titles
     * first and then any other subcategories in the order their items appear.
     */
    private var infos: MutableMap<Int, java.util.ArrayList<InfoItem>>? = null
    private var theme: String? = null
    private var v: View? = null
    private var swipeLayout: SwipeRefreshCustom? = null
    private var preferences: android.content.SharedPreferences? = null
    private var titles: List<SubCategoryItem>? = null
    private var progressLoad: android.app.ProgressDialog? = null
    private var viewPager: MagicViewPager? = null
    /**
     * Stays -1 until a page is scrolled; getInfo uses it to put the pager back on the same page
     * after a rebuild.
     */
    private var currentPagerPosition: Int = 0
    /**
     * Indexed by pager position; MyPageFragmentAdapter reads this list directly for its pages and
     * count.
     */
    private var fragments: ArrayList<ListFragment>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        theme = requireArguments().getString("INFO_THEME")
        titles = App.instance.database.getSubcategoryDaoThemeFiltered(theme)
        v = inflater.inflate(R.layout.lists_viewpagertablayout, container, false)
        viewPager = v!!.findViewById(R.id.viewpager)

        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList<ListFragment>()
        infos = LinkedHashMap<Int, java.util.ArrayList<InfoItem>>()

        swipeLayout = v!!.findViewById(R.id.swipe_container)

        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)
        // With -1, the first getInfo leaves the pager on its default page.
        currentPagerPosition = -1
        if (theme == NEWS_THEME || theme == ARTIGOS_THEME) {
            val toolbar = v!!.findViewById<View>(R.id.toolbar)
            toolbar.visibility = View.GONE
        } else {
            Utils.navigationBar(v!!, theme!!, requireActivity())
        }
        if (Utils.isOnline(requireActivity())) {
            update()
        }

        // When offline the spinner is stopped here, since no callback will stop it.
        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(requireActivity())) {
                update()
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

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
                // The response can arrive after the fragment is detached, when getString, view and
                // the fields would no longer belong to a live screen.
                if (!isAdded) return
                if (response != null && response is Int) {
                    // Sem diálogo de atualização atualiza logo; com diálogo, a atualização fica a cargo dele.
                    if (!Utils.showUpdateDialog(
                            response, activity!!,
                            { _: DialogInterface, _: Int -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) {
                        performUpdates()
                    } else {
                        swipeLayout!!.isRefreshing = false
                    }
                } else {
                    // A null or non-Int token response skips the update check and refreshes at
                    // once.
                    performUpdates()
                }
            }
        })
    }

    internal fun performUpdates() {
        // Highlights are fetched with a null second argument, and any other theme with its own
        // name; both calls pass 0 and 100.
        if (theme == getString(R.string.highlights_label)) {
            App.instance.backOffice.getHighlights(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
                    swipeLayout!!.isRefreshing = false
                    if (response == null) {
                        // Both lists are cleared and the adapter notified before getInfo, because
                        // getInfo appends to fragments and to the lists in infos; skipping this
                        // would duplicate every page and item.
                        fragments!!.clear()
                        infos!!.clear()
                        pageAdapter!!.notifyDataSetChanged()
                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }, null, 0, 100)
        } else {
            App.instance.backOffice.getInfos(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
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
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }, theme!!, 0, 100)
        }
    }

    @Throws(SQLException::class)
    private fun getInfo() {
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        var items: List<Any>? = null
        // The first theme of THEMES_ARRAY_NOT_PARSED is ordered by createdOn; highlights use their
        // own query; every other theme is ordered by orderValue.
        if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "createdOn", false)
        } else if (theme == getString(R.string.highlights_label)) {
            items = App.instance.database.getHighlights(DBHelper.NO_LIMIT)
        } else {
            items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
        }
        // Every subcategory of the theme gets a key, even with no items, so it still gets a tab
        // and the tab order follows titles.
        for (subcategoryItem in titles!!) {
            if (!infos!!.keys.contains(subcategoryItem.id)) infos!!.put(subcategoryItem.id, java.util.ArrayList<InfoItem>())
        }

        // Highlights items are not spread into infos, so highlights pages come only from the keys
        // seeded from titles.
        if (theme != getString(R.string.highlights_label)) {
            var i = 0
            val count = items!!.size
            while (i < count) {
                // Entries that are not InfoItem are skipped.
                if (items[i] is InfoItem) {
                    val infoItem = items[i] as InfoItem
                    val subcategory = infoItem.subcategory
                    // An item whose subcategory is not in titles starts a new key after the known
                    // ones. For example, titles 3 and 5 plus an item in subcategory 9 give keys 3,
                    // 5, 9 and three tabs.
                    if (infos!!.containsKey(subcategory)) {
                        val infos = infos!![subcategory]
                        infos!!.add(infoItem)
                        // Putting back the same list does not move the key, since a LinkedHashMap
                        // keeps the first insertion order.
                        this.infos!!.put(subcategory, infos)
                    } else {
                        val infos = java.util.ArrayList<InfoItem>()
                        infos.add(infoItem)
                        this.infos!!.put(subcategory, infos)
                    }
                }
                i++
            }
        }


        for (subcategoryId in infos!!.keys) {
            // The subcategory id is passed as a string and comes back as the fragment's
            // subcategory, which getPageTitle uses for the tab title.
            fragments!!.add(ListFragment.newInstance(infos!![subcategoryId]!!, theme!!, "" + subcategoryId))
        }

        // With no subcategories at all, one page with an empty list and no subcategory is shown,
        // so the pager is never empty.
        if (infos!!.keys.size == 0) {
            fragments!!.add(ListFragment.newInstance(java.util.ArrayList<InfoItem>(), theme!!))
        }
        // A new adapter is made on each load, so earlier fragments are not reused.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter
        // A reload builds a new listener, so the ones of earlier loads are dropped first.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is only possible while the pager is idle, so a sideways page swipe
                // cannot start a pull-to-refresh.
                swipeLayout!!.setEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // During a scroll, position is the page on the left. Its list is handed to
                // swipeLayout only once that page's view exists.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position]!!.getView() != null && fragments!![position]!!.getListView() != null) {
                    swipeLayout!!.setMyScrollableView(fragments!![position]!!.getListView())
                }

                currentPagerPosition = position
            }

        })

        if (progressLoad != null)
            if (progressLoad!!.isShowing) progressLoad!!.dismiss()

        // This restores the page seen before a refresh rebuilt the adapter.
        if (currentPagerPosition != -1) {
            viewPager!!.currentItem = currentPagerPosition
        }
        (v!!.findViewById<View>(R.id.tab_layout) as TabLayout).setupWithViewPager(viewPager)

    }

    /**
     * Reads the outer fragments list on each call, so clearing that list and calling
     * notifyDataSetChanged empties the pager.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is looked up by the page's subcategory. A page with no match, such as the
            // empty fallback page, gets an empty title.
            val subcategories = App.instance.database.getSubcategoryDaoThemeFilteredTitle(fragments!![position].subcategory)
            if (subcategories.size > 0)
                return subcategories[0].title
            else return ""
        }
    }

}
