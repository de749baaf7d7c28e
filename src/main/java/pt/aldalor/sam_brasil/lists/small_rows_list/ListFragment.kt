/*
 * Shows a list of items inside MainActivity and opens a detail screen for the tapped item.
 * newInstance stores the items, theme and optional subcategory in fields. onSaveInstanceState
 * writes them to the bundle, and onCreateView reads them back, then attaches HighlightsAdapter
 * when the theme equals the highlights label and OrderAdapter for any other non-null theme. When
 * the build flag is on and the theme is "Contactos", a search box passes each edit to
 * OrderAdapter's filter, which narrows the rows by title, ignoring case and accents.
 * onListItemClick hides the keyboard and hands a detail fragment, keyed by item id and theme, to
 * the activity.
 */
package pt.aldalor.sam_brasil.lists.small_rows_list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.calendar.CalendarDetailFragment

/**
 * Shows a list of items whose look depends on the theme. Theme, items and subcategory are set
 * through the private setters in newInstance, and read back from saved state in onCreateView.
 */
open class ListFragment : androidx.fragment.app.ListFragment() {

    /**
     * Set only through the three-argument newInstance or from restored state; within this class it
     * is only saved and restored.
     */
    var subcategory: String? = null
    /**
     * Element type is unchecked: the adapters cast each entry to Item, and onSaveInstanceState
     * casts the list to an ArrayList of Parcelable.
     */
    private var items: List<*>? = null
    /**
     * Chooses the adapter, whether the search box shows and the divider style, by comparing with
     * literal strings and the highlights label.
     */
    private var theme: String? = null
    /**
     * Host activity, cached in onCreateView and used later for dp conversion and fragment
     * transactions.
     */
    private var activity: MainActivity? = null

    /**
     * Non-null only when the search box was set up, which is how onListItemClick decides whether
     * to hide the keyboard.
     */
    private var editText: EditText? = null


    @SuppressLint("CutPasteId")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container, no view is built and the fragment has no UI.
        if (container == null) {
            return null
        }

        val v: View = inflater.inflate(R.layout.listview, container, false)
        activity = getActivity() as MainActivity

        // On recreation the bundle written by onSaveInstanceState replaces the fields; a fresh
        // fragment keeps the values newInstance gave it.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // An empty list stands in so the size log and the adapters never see null.
        if (items == null) {
            items = ArrayList<Any>()
        }

        Log.d("LISTA", "SIze: " + items!!.size)

        // A null theme attaches no adapter. The highlights theme gets HighlightsAdapter with
        // highlight rows; "Contactos" or any other theme gets OrderAdapter.
        if (theme != null) {
            // Highlights it needs own adapter for the imageView
            listAdapter =
                if (theme == getString(R.string.highlights_label)) {
                    HighlightsAdapter(activity!!, items!!)
                } else {
                    OrderAdapter(activity!!, items!!)
                }
        }

        val layoutSearch =
            v.findViewById<View>(R.id.search_layout) as LinearLayout
        // The search box needs both the build flag and the exact theme "Contactos"; otherwise GONE
        // removes it from the layout entirely.
        val active = BuildConfig.SEARCH_LISTVIEW_ACTIVE
        if (active && theme == "Contactos") {

            layoutSearch.visibility = View.VISIBLE

            editText = v.findViewById<View>(R.id.inputSearch) as EditText
            editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Each edit reruns the filter over the full list. The cast relies on the
                // "Contactos" theme having been given an OrderAdapter.
                override fun onTextChanged(
                    s: CharSequence, start: Int,
                    before: Int, count: Int
                ) {
                    (listView.adapter as OrderAdapter).getFilter().filter(
                        s.toString()
                    )

                }

                override fun afterTextChanged(s: Editable) {
                }
            })

        } else {
            layoutSearch.visibility = View.GONE
        }
        return v
    }


    /**
     * Divider setup happens before super. "Classificação" keeps the default divider at 5dp,
     * "Oradores" gets a transparent 5dp gap, highlights keeps the defaults, and every other theme
     * has no divider.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme != getString(R.string.highlights_label)){
            listView.dividerHeight = 0
        }
        // The list is not a scroll container, so the window does not resize it when the soft
        // keyboard opens.
        listView.isScrollContainer = false
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Builds rows from listview_item with an image, the title and an optional subtitle, and keeps
     * the full list apart from the filtered one.
     */
    inner class OrderAdapter(
        private val context: Context,
        private val itemsAdaptor: List<*>
    ) : BaseAdapter(), Filterable {

        /**
         * Starts as the full list and is replaced only by publishResults. itemsAdaptor never
         * changes, so every search scans all items.
         */
        private var itemsAdaptorFiltered: List<*>? = itemsAdaptor
        private var directoryFilter: DirectoryFilter? = null

        /**
         * Calling getFilter here creates the DirectoryFilter up front.
         */
        init {
            filter
        }

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered == null) 0 else itemsAdaptorFiltered!!.size
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        /**
         * Ids are positions, so after filtering the same id can refer to a different item.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Created once on first call and reused afterwards.
         */
        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }

            return directoryFilter!!
        }

        /**
         * Reuses convertView when given one. If filling the image throws SQLException, the stack
         * trace is printed and the row still gets its text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.listview_item, parent, false)
            }

            val item = getItem(position) as Item?

            fun getImage() {
                try {
                    Utils.fillImageView(
                        this@ListFragment, convertView!!
                            .findViewById<View>(R.id.image) as ImageView, item!!, false, false, false
                    )
                } catch (ec: SQLException) {
                    ec.printStackTrace()
                }

            }

            getImage()

            val txtTitle =
                convertView!!.findViewById<TextView>(R.id.title)

            txtTitle.text = item!!.title

            // Reads the "Subtitle" value from the item's stored options; the cast expects every
            // row item to be an InfoItem.
            val subtitle =
                (Utils.getValueFrom(
                    (item as InfoItem).optionsStored,
                    "Subtitle"
                ))

            // Directory
            val txtSubtitle =
                convertView.findViewById<TextView>(R.id.subtitle)


            // INVISIBLE keeps the subtitle's space, so row heights stay equal. Both branches set
            // visibility because a reused row may carry the other state.
            if (subtitle == null || subtitle.isEmpty()) {
                txtSubtitle.visibility = View.INVISIBLE
            } else {
                txtSubtitle.text = subtitle
                txtSubtitle.visibility = View.VISIBLE
            }
            return convertView
        }

        /**
         * Matches titles by substring after stripping accents and lowercasing both sides.
         */
        private inner class DirectoryFilter : Filter() {

            private val ACCENTS_PATTERN = Pattern
                .compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Example: haystack "José Araújo" and needle "Jose ARA" become "jose araujo" and "jose
             * ara", so the result is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {

                val haystack = removeAccents(haystack).toLowerCase()
                val needle = removeAccents(needle).toLowerCase()

                return haystack.contains(needle)

            }

            /**
             * NFD splits a letter such as "é" into "e" plus a combining acute, and the pattern
             * then deletes the combining marks.
             */
            internal fun removeAccents(string: String): String {
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFD))
                    .replaceAll("")
            }


            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {
                val returnResults = Filter.FilterResults()

                val collator = Collator.getInstance()
                // Primary strength ignores case and accents
                collator.strength = Collator.PRIMARY

                // A null or empty query returns the original list. Otherwise a new list keeps the
                // matches in their original order; for example, "ana" over "Ana", "Mariana" and
                // "Bruno" keeps the first two.
                if (charSequence != null && charSequence.isNotEmpty()) {
                    val mList: MutableList<Any?> = ArrayList<Any?>()

                    for (item in itemsAdaptor) {
                        val nome = (item as Item).title
                        if (containsIgnoreCaseAndAccents(nome, charSequence.toString())) {
                            mList.add(item)
                        }
                    }
                    returnResults.count = mList.size
                    returnResults.values = mList

                } else {
                    returnResults.count = itemsAdaptor.size
                    returnResults.values = itemsAdaptor

                }

                return returnResults
            }

            /**
             * The ArrayList cast holds because items is always an ArrayList in this class and the
             * match list is one too. notifyDataSetChanged makes the list redraw with the new
             * count.
             */
            @SuppressWarnings("unchecked")
            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>

                notifyDataSetChanged()

            }
        }
    }

    /**
     * Builds rows from listview_item_highlight with an image, an optional title and a date. It has
     * no filtering.
     */
    inner class HighlightsAdapter(
        private val context: Context,
        private val itemsAdaptor: List<*>
    ) : BaseAdapter() {

        /**
         * Never reassigned, so it always equals itemsAdaptor.
         */
        private var itemsAdaptorFiltered: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered == null) 0 else itemsAdaptorFiltered!!.size
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.listview_item_highlight, parent, false)
            }

            val item = getItem(position) as Item?

            fun getImage() {
                try {
                    Utils.fillImageView(
                        this@ListFragment, convertView!!
                            .findViewById<View>(R.id.image) as ImageView, item!!, false, false, false
                    )
                } catch (ec: SQLException) {
                    ec.printStackTrace()
                }

            }

            getImage()


            val txtTitle =
                convertView!!.findViewById<TextView>(R.id.title)

            // An InfoItem can hide its title. Other Item types always show theirs. A reused row
            // drops the margin a hidden title added.
            (convertView.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            if (item is InfoItem) {
                if (item.isShowTitle) {
                    txtTitle.text = item.title


                    txtTitle.visibility = View.VISIBLE
                } else {
                    txtTitle.visibility = View.GONE

                    // Add more space below the date when the title is hidden
                    val lp =
                        convertView.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
                    lp.bottomMargin = Utils.dpToPx(10, activity)

                    // Assigning the params back makes the view lay itself out again, so the new
                    // margin takes effect.
                    convertView.findViewById<LinearLayout>(R.id.date_parent).layoutParams = lp


                }
            } else {
                txtTitle.text = item!!.title
                txtTitle.visibility = View.VISIBLE
            }


            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // a second time.
            with(convertView.findViewById<TextView>(R.id.date)) {
                this.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, this@ListFragment.resources
                        .getDimension(R.dimen.row_text_normal)
                )

                // Show date
                this.text = item!!.formatedDate
            }



            return convertView
        }


    }

    /**
     * Called only from newInstance before attachment. These values are not in the arguments
     * bundle, so they survive recreation only through onSaveInstanceState.
     */
    private fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        items = itemInfo
    }

    private fun setTheme(theme: String?) {
        this.theme = theme

    }

    /**
     * These keys must match the ones onCreateView reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)

        super.onSaveInstanceState(outState)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        //do when hit an item

        if (editText != null){
            val inputManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        val f: DetailFragment
        val args = Bundle()
        // The item comes from the adapter rather than from items, because filtering changes which
        // item is at each position.
        val itm =  listView.adapter.getItem(position) as Item
        args.putInt("id", itm.id)
        args.putString("theme", theme)

        // Calendar items open CalendarDetailFragment and every other Item opens
        // InfoDetailFragment; both are held as DetailFragment.
        if (itm is CalendarItem) {
            f = CalendarDetailFragment()
        } else {
            f = InfoDetailFragment()

        }

        f.arguments = args

        // Relies on activity having been cached in onCreateView.
        activity!!.performTransaction(f)

    }

    private fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    companion object {
        /**
         * A null subcategory leaves the field null.
         */
        fun newInstance(
            itemInfo: ArrayList<*>?,
            theme: String, subcategory: String?
        ): ListFragment {
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)
            if (subcategory != null)
                f.setSubCategory(subcategory)

            return f
        }

        /**
         * Same as the overload above without a subcategory, and it requires a non-null list.
         */
        fun newInstance(
            itemInfo: ArrayList<*>,
            theme: String
        ): ListFragment {
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)

            return f
        }
    }

}
