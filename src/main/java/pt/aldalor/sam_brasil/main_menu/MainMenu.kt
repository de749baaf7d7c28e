/*
 * Builds the main screen: a highlights image slider filled from the local database, and a tab
 * strip bound to a view pager of News, YouTube and, optionally, Spotify pages. Pull-to-refresh
 * runs a back-office request for the news theme at most once per TIME_INTERVAL milliseconds, and
 * calls refresh() when the result is null. refresh() rebuilds the slider and makes the pager
 * adapter recreate its pages. Tabs and pager keep each other's selection in step through two
 * listeners, and the adapter's page count is taken from the tab count, so the tabs must exist
 * before the adapter is built.
 */
package pt.aldalor.sam_brasil.main_menu

import pt.aldalor.sam_brasil.BuildConfig
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.microsoft.appcenter.analytics.Analytics
import java.sql.SQLException
import pt.aldalor.backend.services.Listener
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.MagicViewPager
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil._libraries.TouchyWebView
import pt.aldalor.sam_brasil.main_menu.top_five.News
import pt.aldalor.sam_brasil.main_menu.top_five.Spotify
import pt.aldalor.sam_brasil.main_menu.top_five.Youtube

class MainMenu : Fragment() {

    /**
     * Assigned in onViewCreated, so refresh() and addTopFiveFragments() must not run before the
     * adapter is created.
     */
    private lateinit var adapter: PagerAdapter
    var viewPager: MagicViewPager? = null
    private lateinit var tabLayout: TabLayout
    /**
     * Start time in milliseconds of the last accepted refresh; the value 0 lets the first pull
     * always pass the interval check.
     */
    var mRefresh: Long = 0
    /**
     * Last page reported while scrolling, restored after the adapter reloads its pages.
     */
    private var currentPagerPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_menu, container, false)

        //Analytics
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))

        return view
    }

    override fun onDestroyView() {
        //Analytics
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Refresh on Top
        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {

                // With mRefresh = 10000 and a pull at 12000, the gap of 2000 is not above 5000, so
                // only the spinner is stopped.
                if ((System.currentTimeMillis() - mRefresh) > TIME_INTERVAL) {
                    Log.d("Refresh", "Going to refresh")
                    if (Utils.isOnline(requireActivity())) {
                        // Stamped only when online and a request is started, so offline pulls do
                        // not push back the next allowed refresh.
                        mRefresh = System.currentTimeMillis()
                        val listener = object : Listener<Any> {
                            override fun onResponse(result: Any?) {
                                // The response can arrive after the fragment is detached, when
                                // requireView() would throw.
                                if (isAdded) {
                                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                                    // A null result reloads from the database and "error" shows a
                                    // toast; any other result only stops the spinner.
                                    if (result == null) {
                                        refresh()
                                    } else if (result == "error") {
                                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }

                        Utils.performBackOfficeRequests(listener, NEWS_THEME)

                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }

                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                }
            }
        })

        // Tabs are added as news, youtube, spotify, which matches positions 0, 1 and 2 in
        // PagerAdapter.getItem.
        tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.youtube)))
        val spotifyLink = App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null)
        // The Spotify tab, and with it the third pager page, exists only when the link preference
        // is stored, giving two or three tabs.
        if (spotifyLink != null) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.spotify_label)))
        }

        viewPager = requireView().findViewById<View>(R.id.viewpager) as MagicViewPager
        // The page count is fixed here from the tabs just added.
        adapter = PagerAdapter(childFragmentManager, tabLayout.tabCount)
        viewPager?.adapter = adapter
        // Two offscreen pages keep the other pages of a three-page pager alive next to the one in
        // view.
        viewPager?.setOffscreenPageLimit(2)

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Records the page being scrolled from, so addTopFiveFragments can return to it
                // after a reload.
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {

                // Pager-to-tab sync; the tab listener below does the reverse.
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        //Whenever a tab is clicked
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab-to-pager sync, so a tap on a tab shows its page.
                viewPager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        //First refresh
        refresh()
    }

    /**
     * Rebuilds the slider first, then reloads the pager pages.
     */
    fun refresh() {
        configMainImageSlider(requireContext())
        addTopFiveFragments()

    }

    override fun onStop() {
        // Auto-cycling stops while the fragment is not visible; onResume restarts it only when
        // there is more than one slide.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        if (requireView().findViewById<SliderLayout>(R.id.image_slider_main) != null && requireView().findViewById<SliderLayout>(R.id.image_slider_main).sliderCount > 1) {
            requireView().findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
        }
    }

    private fun configMainImageSlider(context: Context) {
        // The slider is cleared before slides are added, so repeated refreshes do not stack
        // duplicate slides.
        Utils.resizeSliderPageIndicators(requireView().findViewById<SliderLayout>(R.id.image_slider_main))

        requireView().findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()

        requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient).visibility = View.VISIBLE

        try {
            // Asks for at most MAX_ELEMENTS (5) highlights; a SQLException leaves the slider empty
            // and is only logged below.
            val items = App.instance.database.getHighlights(MAX_ELEMENTS)
            if (items.size > 0) {
                // Shown again in case a load with no highlights hid it.
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.VISIBLE

                for (item in items) {

                    //Get the images
                    val images = App.instance.database.lookupFirstImageFor(item)

                    // One slide per highlight, using the first image found for that item.
                    val slider = Utils.newSlider(context, images, true)
                    slider.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {

                        override fun onSliderClick(sliderView: BaseSliderView) {

                            // The click listener captures this item, so each slide opens its own
                            // detail page under the highlights label.
                            val activity = activity as MainActivity
                            Utils.startDetailFragment(activity, item, getString(R.string.highlights_label))

                        }
                    })

                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addSlider(slider)
                }

                //Update Images
                val currentItem = items[requireView().findViewById<SliderLayout>(R.id.image_slider_main).currentPosition]
                updateMainSliderValues(currentItem)

                // With a single highlight, the indicator, swiping and auto-cycling are turned off
                // and taps go to the parent view, which opens items[0].
                if (items.size == 1) {
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
                    (requireView().findViewById<SliderLayout>(R.id.image_slider_main).getParent() as View).setOnClickListener(object : View.OnClickListener {

                        override fun onClick(v: View) {

                            val activity = activity as MainActivity
                            Utils.startDetailFragment(activity, items[0], getString(R.string.highlights_label))

                        }
                    })

                } else {
                    // Taps go to the slides; the parent no longer opens the single item of a load before.
                    (requireView().findViewById<SliderLayout>(R.id.image_slider_main).getParent() as View).setOnClickListener(null)
                    // With several highlights, the title, date and video button follow the
                    // selected slide.
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageSelected(position: Int) {
                            // With 3 items, position 3 is past the list and is ignored, keeping
                            // items[position] in range.
                            if (position <= items.size - 1) {
                                updateMainSliderValues(items[position])
                            }
                        }
                    })
                }
            } else {
                // No highlights hides the whole slider; the next load with highlights shows it
                // again.
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
            }

        } catch (e: SQLException) {
            // Only logged; the slider stays in whatever state the steps before the failure left
            // it.
            e.printStackTrace()
        }

    }

    fun addTopFiveFragments() {

        // Because getItemPosition returns POSITION_NONE, this makes the state adapter destroy and
        // recreate every page, so each one loads fresh data.
        adapter.notifyDataSetChanged()

        // Returns to the page the user was on, since the reload does not keep it; position 0 needs
        // no move.
        if (currentPagerPosition != 0) {
            viewPager?.currentItem = currentPagerPosition
        }
    }

    /**
     * Fills the title and date overlay for one item and sets up the video button: an InfoItem is
     * passed with the NEWS_LINK key, a CalendarItem passes its own video link, and any other Item
     * leaves the button as it was.
     */
    private fun updateMainSliderValues(item: Item) {
        val sliderView = requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        if (sliderView != null) {
            sliderView.findViewById<TextView>(R.id.title_main).text = item.getTitle()
            sliderView.findViewById<TextView>(R.id.date_main).text = item.getStartDate()
            sliderView.findViewById<TextView>(R.id.date_main).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))

            if (item is InfoItem) {
                Utils.startYoutubeWithFullscreenMainMenu(requireActivity(), item, sliderView.findViewById<ImageView>(R.id.video_button), NEWS_LINK)

            } else if (item is CalendarItem) {
                Utils.startYoutubeWithFullscreenMainMenu(requireActivity(), item.getVideoLink(), sliderView.findViewById<ImageView>(R.id.video_button))

            }
        }
    }

    /**
     * Pages are built from the child fragment manager; the page count is the tab count given at
     * creation.
     */
    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {

        /**
         * Starts at -1 so the first primary page is always measured.
         */
        private var mCurrentPosition = -1

        override fun setPrimaryItem(container: ViewGroup,
                                    position: Int,
                                    `object`: Any) {

            super.setPrimaryItem(container, position, `object`)

            // Check is SAFE to complete
            if (position != mCurrentPosition) {
                val fragment = `object` as Fragment
                val pager = container as MagicViewPager
                if (fragment.view != null) {
                    mCurrentPosition = position
                    // Lets MagicViewPager measure itself from the view of the current page.
                    pager.measureCurrentView(fragment.view)
                }
            }
        }

        /**
         * Positions 0 to 2 map to the three page types; any other position throws, and getCount
         * never asks for more than three.
         */
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return when (position) {
                0 -> News()
                1 -> Youtube()
                // The Spotify page gets a callback that moves the pager back one page.
                2 -> Spotify.newInstance(object : TouchyWebView.ViewPagerListener {

                    override fun turnPage() {
                        try {
                            // From page 2 this goes to 1; when the pager is null or already on 0,
                            // current becomes 1, so the target is page 0.
                            val current = if (viewPager != null && viewPager!!.currentItem > 0) viewPager!!.currentItem else 1
                            viewPager?.currentItem = current - 1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })
                else -> throw IllegalStateException("position $position is invalid for this viewpager")
            }
        }

        override fun getCount(): Int {
            // Fixed at creation; tabs added later would not add pages.
            return mNumOfTabs
        }

        /**
         * Marking every page as gone is what makes notifyDataSetChanged rebuild all of them.
         */
        override fun getItemPosition(`object`: Any): Int {
            // Causes adapter to reload all Fragments when
            // notifyDataSetChanged is called
            return POSITION_NONE
        }
    }

}

/** Número máximo de elementos */
const val MAX_ELEMENTS: Long = 5

/** Chave do subtítulo */
const val SUBTITLE = "Subtitle"

/** Chave do link do vídeo */
const val NEWS_LINK = "Video Link"

/** Tema das notícias */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]

/** Tema das perguntas do Quiz */
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]

/** Tema das respostas do Quiz */
val QUIZ_THEME_ANSWERS = BuildConfig.THEMES_ARRAY_NOT_PARSED[7]

/** Tema das Informações sobre artistas */
val ARTISTAS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[8]

/** Tema das Informações sobre como chegar */
val COMOCHEGAR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[9]

/** Tema das Informações sobre curiosidades */
val CURIOSIDADES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[10]

/** Tema do wallpaper */
val WALLPAPER_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[11]

/** Tema das Informações sobre Parceiros */
val PARCEIROS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[12]

/** Intervalo de tempo */
const val TIME_INTERVAL = 5000
