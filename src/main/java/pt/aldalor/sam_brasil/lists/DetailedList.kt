/*
 * Shows one theme's content as a list of cards, each with a title, an image slider and, for info
 * items, a web-rendered body, all read from the local database through App.instance. onCreateView
 * reads the theme and subcategory arguments and fills items in one of three ways: info items
 * filtered by subcategory, 360 photo items, or every info item of the category. It then hands the
 * list to OrderAdapter. Pull-to-refresh asks backOffice for a token, may show an update dialog,
 * and then performUpdates fetches infos, reloads the same query and pushes the result through
 * setData. The adapter reads the fragment's theme to decide how to cast and bind each row, so
 * theme must stay in step with what items holds. onCreateView must run before performUpdates and
 * onActivityCreated, because it initialises swipe and itemsParcial.
 */
package pt.aldalor.sam_brasil.lists

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FullScreenImage
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.MAX_DOTS_SLIDER
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.images360.Image360
import pt.aldalor.sam_brasil.lists.small_rows_list.ListFragment

class DetailedList : ListFragment() {
    /**
     * Holds either InfoItem or Image360Item elements depending on theme, so it is typed List<*>
     * and cast per row in getView.
     */
    private var items: List<*>? = null
    /**
     * Refilled in place on refresh, and in subcategory mode items points at this same list.
     */
    private var itemsParcial: MutableList<InfoItem>? = null
    private var theme: String? = null
    private var sub = false
    private  var subCategory: String? = null
    /**
     * Set in onCreateView; onActivityCreated and performUpdates read it afterwards.
     */
    private lateinit var swipe: SwipeRefreshCustom
    /**
     * Captured from getActivity in onCreateView; the cast throws if the host is not a
     * MainActivity.
     */
    private var activity:MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returning no view when there is no container leaves every field unset, so later
        // callbacks that use swipe or itemsParcial would fail.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.listview_default, container, false)
        activity = this.getActivity() as MainActivity

        swipe = view.findViewById(R.id.swipe_container)

        itemsParcial= ArrayList()//cada vez q cria a view instancia uma lista vazia

        theme = requireArguments().getString("INFO_THEME")
        sub = requireArguments().getBoolean("SUB")
        subCategory = requireArguments().getString("SUBCATEGORY")

        // For the "Curiosidades" theme the bar shows the subcategory, and no bar is set when
        // SUBCATEGORY is absent; every other theme shows the theme string. The comparison is
        // case-sensitive.
        if(theme.equals("Curiosidades",ignoreCase = false)){
            if(subCategory!=null) Utils.navigationBar(view, subCategory!!, requireActivity())
        }else{
            Utils.navigationBar(view, theme!!, requireActivity())
        }

        when {
            // Subcategory mode keeps only those rows of the theme's category whose subcategoryName
            // equals sub; the order returned by the "orderValue" query is preserved.
            sub -> {
                val subcategoria = requireArguments().getString("SUBCATEGORY")
                var sub: String? = "Nutrição e bem-estar"

                if (subcategoria != "Nutrição e bem-estar") {
                    sub = requireArguments().getString("SUBCATEGORY")
                }

                // The !! makes a null query result throw here, while the plain-category branch
                // below passes null on to items and fails later at items!!.
                val informations = App.instance!!.database.getInfoItemsFiltered("category", theme,
                    DBHelper.NO_LIMIT, "orderValue",true)!!

                (0 until informations.size).forEach { i ->
                    val infoItem = informations[i]
                    if (sub == infoItem.subcategoryName) {
                        itemsParcial!!.add(infoItem)
                    }
                }

                // The list is assigned by reference, so the clear in performUpdates also empties
                // what items points to until it is refilled.
                items = itemsParcial

            }
            theme == "360" -> {
                // For the "360" theme navigationBar has already been called with "360" above, and
                // it is called again here with a display label.
                Utils.navigationBar(view,"FOTOGRAFIAS 360º", requireActivity())
                items = App.instance!!.database.get360Items()
            }
            else -> items = App.instance!!.database.getInfoItemsFiltered("category", theme,
                DBHelper.NO_LIMIT, "orderValue",true)
        }

        // A null items throws here, so each branch above must yield a list, even an empty one.
        listAdapter = OrderAdapter(requireActivity(), items!!)


        // Refresh is disabled only for the "360" theme; onActivityCreated reads this flag to
        // decide whether to register the list as the scrollable child.
        swipe.isEnabled = theme != "360"

        // Adicionar click para atualizar a categoria
        swipe.setOnRefreshListener {
            // Offline, the spinner is stopped at once with a toast, and no network call is made.
            if (Utils.isOnline(requireActivity())) {
                App.instance!!.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The token callback can arrive after the fragment is detached; without
                        // the isAdded check, activity!! and view!! below could throw.
                        if (isAdded) {
                            // An Int response goes to showUpdateDialog. A null or non-Int response
                            // goes straight to performUpdates.
                            if (response != null && response is Int) {
                                // When a dialog is shown, the spinner stops now and performUpdates
                                // runs only if the dialog invokes the lambda passed here. When no
                                // dialog is shown, updates start right away.
                                val updateShowed = Utils.showUpdateDialog(response, activity!!,
                                    { _, _ -> performUpdates() },
                                    this@DetailedList.view!!.findViewById<TextView>(R.id.update_available))
                                if (updateShowed) {
                                    swipe.isRefreshing = false
                                } else {
                                    performUpdates()
                                }
                            } else {
                                performUpdates()
                            }
                        }
                    }
                })
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        return view
    }

    /**
     * Asks backOffice for the theme's infos with the arguments theme, 0 and 100, then rebuilds
     * items from the database. Any response, null included, triggers the rebuild, so rows already
     * stored locally are still shown.
     */
    internal fun performUpdates() {
        App.instance!!.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // The spinner is stopped before the list is rebuilt, whether or not the fetch
                    // returned data.
                    swipe!!.isRefreshing = false
                    itemsParcial!!.clear()// para limpar a lista para nao duplicar os itens

                    if (sub) {
                        // Filters on the raw SUBCATEGORY argument; a missing argument matches only
                        // rows whose subcategoryName is null.
                        val subcategoria = arguments!!.getString("SUBCATEGORY")
                        val informations = App.instance!!.database.getInfoItemsFiltered("category", theme,
                            DBHelper.NO_LIMIT, "orderValue",true)!!

                        (0 until informations.size).forEach { i ->
                            val informationItem = informations[i]
                            if (subcategoria == informationItem.subcategoryName) {
                                itemsParcial!!.add(informationItem)
                            }
                        }
                        items = itemsParcial

                    } else {
                        // Outside subcategory mode items is replaced by a fresh query result, and
                        // itemsParcial stays cleared.
                        items = if (theme == "360") App.instance!!.database.get360Items()
                        else App.instance!!.database.getInfoItemsFiltered("category", theme,
                            DBHelper.NO_LIMIT, "orderValue",true)
                    }

                    // After onCreateView the adapter already exists, so the usual path is setData,
                    // which keeps scroll position and triggers notifyDataSetChanged.
                    if (listAdapter != null) {
                        (listAdapter as OrderAdapter).setData(items!!)
                    } else {
                        listAdapter = OrderAdapter(activity!!, items!!)
                    }
                }
            }
        }, theme!!, 0, 100)
    }

    /** A card opens nothing itself: its slider and links take the taps (the rows are not all Items). */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {}

    /**
     * swipe is assigned in onCreateView, which runs before this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only an enabled refresh layout is given the ListView, so the "360" list is never linked
        // to the refresh gesture.
        if(swipe!!.isEnabled) swipe!!.setMyScrollableView(listView)
    }

    /**
     * Binds rows from its own reference to the list. The fragment's theme decides whether each row
     * is bound as an Image360Item or an InfoItem.
     */
    inner class OrderAdapter (context: Context, itemsAdaptor: List<*>) : BaseAdapter() {
        private val context: Context = context
        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list reports zero rows instead of failing.
            return if (items != null) items!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            // Indexes without bounds checks; ListView only asks for positions below getCount.
            return items!![position]
        }

        /**
         * Replaces the list reference rather than copying, then asks the ListView to rebind every
         * visible row.
         */
        fun setData(itemsAdaptor: List<*>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            // Positions double as ids, so ids are not stable across setData calls.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView

            // A recycled row keeps its old slider, title and visibility state, which is why the
            // bind code below resets or sets each of them.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.detailed_list_item, parent, false)
            }

            if (theme.equals("360",ignoreCase = false)) {//ira caregar o conûtdo para as categorias 360
                // With theme "360" every element must be an Image360Item; any other type throws
                // ClassCastException.
                val item = getItem(position) as Image360Item
                configImageSlider360(convertView!!, item)//Cria o ViewPager (carrossel) para as fotos 360
                val title = convertView.findViewById<TextView>(R.id.title)
                title.text = item.name
                title.visibility = View.VISIBLE

            } else {//ira caregar o conûtdo para as categorias que nao tem fotos 360

                val item = getItem(position) as InfoItem

                configImageSlider(convertView!!, item) //Cria o ViewPager (carrossel) para as fotos normais 2D
                val desc = convertView.findViewById<WebView>(R.id.web)

                Utils.setWebview(desc, item)
                val title = convertView.findViewById<TextView>(R.id.title)

                if(item.isShowTitle){
                    title.text = item.title
                    title.visibility = View.VISIBLE
                }else{
                    // Both branches set visibility, so a recycled row that once showed a title
                    // does not keep it.
                    title.visibility = View.GONE
                }
            }

            return convertView
        }

        /**
         * Fills the row's slider with the item's images and sets tap handling and the page counter
         * according to the image count. With no images, the whole slider block is hidden.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val sliderLayout = rootView.findViewById<SliderLayout>(R.id.image_slider)
            // Row views are recycled, so slides and the text counter left from a previously bound
            // item are removed before new ones are added.
            sliderLayout.removeAllSliders()
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE
            sliderLayout.findViewById<View>(R.id.gradient).visibility = View.GONE
            Utils.resizeSliderPageIndicators(sliderLayout)
            sliderLayout.stopAutoCycle()
            try {
                // lookupImagesFor may throw SQLException. In that case the row keeps an emptied
                // slider, and image_slider_parent keeps the visibility it had from the last
                // binding.
                val images = App.instance!!.database.lookupImagesFor(item)

                if (images.isNotEmpty()) {

                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.VISIBLE

                    for (image in images) {
                        val textSlider = Utils.newSlider(activity!!, image, true)

                        // The full-screen overlay covering the slider is looked up again for each
                        // image, and the last image decides its final state.
                        val linearLayout = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                        // With several images the overlay is made non-clickable so swipes and taps
                        // reach the slider pages, and each page handles its own tap. With one
                        // image the overlay handles the tap.
                        if (images.size > 1) {
                            linearLayout.isClickable = false
                            textSlider.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                                override fun onSliderClick(baseSliderView: BaseSliderView) {
                                    // A link that canOpenLink accepts wins over the image;
                                    // otherwise the image opens full screen, or nothing happens
                                    // when sourceLink is null.
                                    if(item.link?.let { Utils.canOpenLink(it) } == true){
                                        val openURL = Intent(Intent.ACTION_VIEW)
                                        openURL.data = Uri.parse(item.link);
                                        startActivity(openURL)
                                    }else{
                                        if (image.sourceLink != null) {
                                            val intent = Intent(getActivity(), FullScreenImage::class.java)
                                            intent.putExtra("ImagePath", image.sourceLink)
                                            startActivity(intent)
                                        }
                                    }
                                }
                            })
                        } else {
                            linearLayout.isClickable = true
                            linearLayout.setOnClickListener {
                                if(item.link?.let { Utils.canOpenLink(it) } == true){
                                    val openURL = Intent(Intent.ACTION_VIEW)
                                    openURL.data = Uri.parse(item.link);
                                    startActivity(openURL)
                                }else{
                                    if (image.sourceLink != null) {
                                        val intent = Intent(getActivity(), FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.sourceLink)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }

                        sliderLayout.addSlider(textSlider)
                    }

                    // A single image gets no dots and no swiping. Counts from 2 up to
                    // MAX_DOTS_SLIDER leave the indicator settings as they were after
                    // resizeSliderPageIndicators.
                    if (images.size == 1) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        sliderLayout.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val indicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        indicator.visibility = View.VISIBLE
                        indicator.text = "1/" + sliderLayout.sliderCount


                        sliderLayout.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                            override fun onPageSelected(position: Int) {
                                indicator.text = (position + 1).toString() + "/" + sliderLayout.sliderCount
                            }

                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    }

                } else {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.GONE
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * Works the same way as configImageSlider for 360 photos, but shows the 360 icon and makes
         * taps open the Image360 viewer with the image's filePath.
         */
        private fun configImageSlider360(rootView: View, item: Image360Item) {
            val sliderLayout = rootView.findViewById<SliderLayout>(R.id.image_slider)
            sliderLayout.removeAllSliders()
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE
            sliderLayout.findViewById<View>(R.id.gradient).visibility = View.GONE
            Utils.resizeSliderPageIndicators(sliderLayout)
            sliderLayout.stopAutoCycle()
            try {

                // When the lookup fails or finds no images, icon_360 is not touched here, so it
                // keeps whatever visibility the recycled row had.
                val images = App.instance!!.database.lookupImages360For(item)
                if (images.size > 0) {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.icon_360).visibility = View.VISIBLE
                    for (image in images) {

                        val textSlider = Utils.newSlider360(activity!!, image, true)

                        val linearLayout = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                        // Several images leave taps to each slider page, while a single image uses
                        // the overlay, as in the flat-image slider.
                        if (images.size > 1) {
                            linearLayout.isClickable = false
                            textSlider.setOnSliderClickListener {
                                if (image.filePath != null) {
                                    val intent = Intent(getActivity(), Image360::class.java)
                                    intent.putExtra("file", image.filePath)
                                    startActivity(intent)
                                }
                            }
                        } else {
                            linearLayout.isClickable = true
                            linearLayout.setOnClickListener {
                                if (image.filePath != null) {
                                    val intent = Intent(activity, Image360::class.java)
                                    intent.putExtra("file", image.filePath)
                                    startActivity(intent)
                                }
                            }
                        }
                        sliderLayout.addSlider(textSlider)
                    }

                    // The indicator rules match the flat-image slider: one image means no dots and
                    // no swipe, and more than MAX_DOTS_SLIDER means a text counter such as "1/9".
                    if (images.size == 1) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        sliderLayout.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val indicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        indicator.visibility = View.VISIBLE
                        indicator.text = "1/" + sliderLayout.sliderCount


                        sliderLayout.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                            override fun onPageSelected(position: Int) {
                                indicator.text = (position + 1).toString() + "/" + sliderLayout.sliderCount
                            }

                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    }

                } else {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.GONE
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }
    }
}
