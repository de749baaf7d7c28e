/*
 * Shows the ratings of one item and lets a logged-in user set their own star rating. The "Is_Info"
 * argument decides whether the item is an info item or an agenda item. performUpdates fetches the
 * ratings from the back office: the entry whose user_id equals the stored "UserId" fills the
 * header stars and date, and every other entry becomes a row in OrderAdapter. Tapping the header
 * arms five star icons, and a star tap sends the new value through updateRating, which keeps
 * ratingStars and savedStars in step or rolls the stars back on failure. The active flag is
 * cleared before each request and set on success, and it decides whether the stars take clicks. A
 * progress dialog covers each request.
 */
package pt.aldalor.sam_brasil.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.lists.small_rows_list.ListFragment
import pt.aldalor.sam_brasil.main_menu.NEWS_THEME

class ItemRatings : ListFragment() {
    lateinit var v: View
    private var activity: MainActivity? = null
    private lateinit var swipe: SwipeRefreshCustom
    /**
     * Wait dialog shared by loads and posts; cancelling it leaves the screen.
     */
    private var progressLoad: ProgressDialog? = null
    /**
     * Ratings of everyone but the current user, rebuilt on each load and handed to OrderAdapter.
     */
    private var items: MutableList<APIInterface.Rating>? = null
    /**
     * Read from the "INFO_THEME" argument; it drives the navigation bar and, when equal to
     * NEWS_THEME, the subtitle in each row.
     */
    private var theme: String? = null
    /**
     * True only after the last load or post got a usable answer, and only then does
     * setStarsClickListener arm the stars. Its !! read holds because onCreateView runs
     * performUpdates, which sets it to false, before any tap can reach the header.
     */
    private var active: Boolean? = null
    /**
     * Stars shown in the header, with 0 meaning no rating. A load sets it from the user's own
     * entry, and a star tap sets it before the post.
     */
    private var ratingStars: Int? = 0
    /**
     * The rating the back office last answered for the user, which the stars go back to when a
     * post fails.
     */
    private var savedStars: Int? = 0
    /**
     * Item whose ratings are loaded and posted, read from the "InfoId" argument.
     */
    private var itemID: Int? = null
    /**
     * True selects the info endpoints, false the agenda endpoints.
     */
    private var is_info: Boolean? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // With no parent there is nothing to attach to, so no view is built.
        if (container == null) {
            return null
        }

        v = inflater.inflate(R.layout.listview_default_rating, container, false)

        val topview: LinearLayout = v.findViewById(R.id.toplist)
        topview.findViewById<TextView>(R.id.title).text = getString(R.string.avaliacao)

        // Starts the header empty until a load returns the user's own rating.
        ratingStars = 0

        try {
            Utils.fillImageViewRatting(this, v.findViewById(R.id.image) as ImageView,
                App.instance.preferences.getString("ProfilePicture", ""),
                false, false, true)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // The stars are not armed at creation. Each header tap arms or disarms them according to
        // active at that moment, so they respond only after the header has been tapped following a
        // successful load.
        topview.setOnClickListener {
            if (App.instance.preferences.getInt("UserId", -1) == -1) {// anónimo
                Utils.showLoginNeededDialog(this)
            } else {
                setStarsClickListener(topview)
            }
        }

        activity = getActivity() as MainActivity

        swipe = v.findViewById(R.id.swipe_container)

        // A null arguments bundle throws here, and a missing "INFO_THEME" makes theme!! throw on
        // the navigation bar call.
        theme = arguments!!.getString("INFO_THEME")
        itemID = arguments!!.getInt("InfoId")
        is_info = arguments!!.getBoolean("Is_Info")

        Utils.navigationBar(v, theme!!, activity!!)

        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(true)
        // Cancelling the wait leaves the screen rather than showing an empty one.
        progressLoad!!.setOnCancelListener {
            activity!!.onBackPressed()
        }

        // A pull first asks for a token. A non-Int answer reloads at once. An Int answer goes to
        // Utils.showUpdateDialog, which reloads from its button; a false return from it reloads
        // directly, otherwise the spinner stops while the dialog waits.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                App.instance.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // Answers arriving after the fragment is detached are dropped, since
                        // activity and getString need an attached fragment.
                        if (isAdded) {
                            if (response == null || response !is Int) {
                                performUpdates(v)
                            } else {
                                if (!Utils.showUpdateDialog(response, activity!!, { _: DialogInterface, _: Int ->
                                        performUpdates(
                                            v
                                        )
                                    },
                                        v.findViewById(R.id.update_available))) {
                                    performUpdates(v)
                                } else {
                                    swipe.isRefreshing = false
                                }
                            }
                        }
                    }
                })
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        // Loads on every view creation, which also gives active a value before the header can be
        // tapped.
        performUpdates(v)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        swipe.setMyScrollableView(listView)
    }

    /** A rating row opens nothing (ListFragment's row click reads its rows as Items). */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {}

    /**
     * Fetches all ratings for itemID and splits them: the current user's entry fills the header
     * stars, savedStars and date, and the others become list rows. The two branches differ only in
     * the endpoint. Example: with UserId 7 and answers from users 3, 7 and 9, the header shows
     * user 7's stars and the list holds users 3 and 9.
     */
    fun performUpdates(v: View?) {
        // Keeps the stars disarmed, on the next header tap, until the answer is in.
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        if (is_info!!) {
            App.instance.backOffice.getRatingsInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        // A fresh list per answer, so rows never pile up across refreshes.
                        items = ArrayList()
                        // A null or non-list answer counts as failure: active stays false and the
                        // previous adapter stays in place.
                        if (response != null && response is List<*>) {
                            active = true
                            // Entries of any other type are skipped.
                            for (o in response) {
                                if (o is APIInterface.Rating) {
                                    if (App.instance.preferences.getInt("UserId",
                                            -1) == o.user_id) {
                                        ratingStars = o.rating
                                        savedStars = o.rating
                                        colorStars(v!!.findViewById<LinearLayout>(R.id.toplist))
                                        v.findViewById<TextView>(R.id.date).text = o.lastUpdt
                                    } else {
                                        items!!.add(o)
                                    }
                                }
                            }
                            // A new adapter on each load also resets any text filter.
                            listAdapter = OrderAdapter(activity!!, items!!)
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }
                        } else {
                            // Only the dialog needs closing here, because the refresh spinner was
                            // stopped above.
                            progressLoad?.dismiss()
                            Toast.makeText(activity!!, getString(R.string.error_message),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
                itemID!!)
        } else {
            App.instance.backOffice.getRatingsAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        items = ArrayList()
                        if (response != null && response is List<*>) {
                            active = true
                            for (o in response) {
                                if (o is APIInterface.Rating) {
                                    if (App.instance.preferences.getInt("UserId",
                                            -1) == o.user_id) {
                                        ratingStars = o.rating
                                        savedStars = o.rating
                                        colorStars(v!!.findViewById<LinearLayout>(R.id.toplist))
                                        v.findViewById<TextView>(R.id.date).text = o.lastUpdt
                                    } else {
                                        items!!.add(o)
                                    }
                                }
                            }
                            listAdapter = OrderAdapter(activity!!, items!!)
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }
                        } else {
                            progressLoad?.dismiss()
                            Toast.makeText(activity!!, getString(R.string.error_message),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
                itemID!!)
        }
    }

    /**
     * Posts rating for the stored user and itemID, with 0 standing for a removed rating. A
     * non-null answer makes the value the new savedStars. A null answer puts ratingStars back to
     * savedStars and repaints the header. Example: saved 3, the user taps 5 and the post fails, so
     * the header returns to three full stars.
     */
    private fun updateRating(rating: Int) {
        // Keeps the stars disarmed while the post is pending.
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        if (is_info!!) {
            App.instance.backOffice.postItemRatingInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        if (response != null) {
                            active = true
                            // Any non-null answer is taken as saved.
                            savedStars = rating
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }
                        } else {
                            // The stars go back to the saved rating.
                            progressLoad?.dismiss()
                            ratingStars = savedStars
                            colorStars(v.findViewById<LinearLayout>(R.id.toplist))
                            Toast.makeText(activity!!, getString(R.string.error_message),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
                App.instance.preferences.getInt("UserId", -1), itemID!!, rating)
        } else {
            App.instance.backOffice.postItemRatingAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        if (response != null) {
                            active = true
                            savedStars = rating
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }
                        } else {
                            progressLoad?.dismiss()
                            ratingStars = savedStars
                            colorStars(v.findViewById<LinearLayout>(R.id.toplist))
                            Toast.makeText(activity!!, getString(R.string.error_message),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
                App.instance.preferences.getInt("UserId", -1), itemID!!, rating)
        }
    }

    /**
     * Paints the icons named ratingIcon1 to ratingIcon5 inside v: icons 1 to rating full, the rest
     * empty. List rows use this with their own rating. Example: rating 2 fills icons 1 and 2 and
     * empties 3, 4 and 5; rating 0 leaves all five empty.
     */
    private fun colorStars(v: View, rating: Int) {
        var i = 1
        while (i <= rating) {
            // The icon id is looked up by name at run time, so every layout painted here must
            // define all five ids.
            v.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            v.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Same painting as the two-argument form, but reads ratingStars, so callers set that field
     * first.
     */
    private fun colorStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Sets all five header icons empty whatever ratingStars holds; the two loops together cover 1
     * to 5.
     */
    private fun clearStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star)
            i++
        }
        while (i <= 5) {
            topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i, "id",
                getActivity()!!.packageName)).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Attaches one shared listener to the five header icons when active, and removes it otherwise.
     * Each icon's tag must be its star number as text, since the listener turns the tag into an
     * Int.
     */
    private fun setStarsClickListener(topview: View) {
        val listener = View.OnClickListener { view ->
            if (ratingStars == null || ratingStars != 0) {
                if (ratingStars == view.tag.toString().toInt()) {
                    ratingStars = 0
                    clearStars(topview)
                    updateRating(ratingStars!!)
                    return@OnClickListener
                }
            }
            // Stars are painted before the post answers; updateRating rolls them back if it fails.
            ratingStars = view.tag.toString().toInt()
            colorStars(topview)
            updateRating(ratingStars!!)
        }

        if (active!!) {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(listener)
        } else {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }

    /**
     * Backs the list with the other users' ratings and a title filter; getView paints each row
     * with its own stars.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: List<APIInterface.Rating>) : BaseAdapter(), Filterable {

        /**
         * What the rows show; it starts as the full list and is swapped by the filter.
         */
        private var itemsAdaptorFiltered: List<*>? = null
        private var directoryFilter: DirectoryFilter? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading the property builds the filter once, up front.
            filter
        }

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            var convertView = cv
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_rating, parent, false)
            }

            // Rows read the filtered list, matching getCount.
            val rating = itemsAdaptorFiltered!![position] as APIInterface.Rating

            try {
                Utils.fillImageViewRatting(this@ItemRatings, convertView!!.findViewById(R.id.image) as ImageView,
                    rating.picture, false, false, true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            convertView!!.findViewById<TextView>(R.id.title).text = rating.name

            // Only the news theme fills the subtitle, taken from the "Subtitle" option. An empty
            // subtitle is hidden with INVISIBLE, so the row keeps its space.
            if (theme == NEWS_THEME) {
                val subtitle = Utils.getValueFrom((rating as InfoItem).optionsStored, "Subtitle")
                val text_view_middle = convertView.findViewById<TextView>(R.id.subtitle)
                if (subtitle == null || subtitle.isEmpty()) {
                    text_view_middle.visibility = View.INVISIBLE
                } else {
                    text_view_middle.text = subtitle
                    text_view_middle.visibility = View.VISIBLE
                }
            }
            convertView.findViewById<TextView>(R.id.date).text = rating.lastUpdt
            // Calls the fragment's two-argument colorStars, so this row's own icons show this
            // rating.
            colorStars(convertView, rating.rating)

            return convertView
        }


        /**
         * Matches ratings by title, ignoring case and accents.
         */
        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                return removeAccents(haystack).toLowerCase().contains(
                    removeAccents(needle).toLowerCase())
            }

            /**
             * NFD splits each accented letter into its base letter plus a combining mark, and the
             * pattern strips the marks. Example: "Avaliação" becomes "Avaliacao", so the needle
             * "AVALIAC" matches once both are lowercased.
             */
            internal fun removeAccents(string: String): String {
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string,
                    Normalizer.Form.NFD)).replaceAll("")
            }

            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()

                val instance = Collator.getInstance()
                instance.strength = Collator.PRIMARY//ignora maiusculas e minusculas e acentos

                // An empty or null constraint restores the full list. Otherwise each rating is
                // kept when its Item title contains the constraint.
                if (constraint != null && constraint.length > 0) {
                    val matchingFilter = ArrayList<APIInterface.Rating>()
                    for (rating in itemsAdaptor) {
                        val title = (rating as Item).title
                        if (containsIgnoreCaseAndAccents(title!!, constraint.toString())) {
                            matchingFilter.add(rating)
                        }
                    }
                    results.count = matchingFilter.size
                    results.values = matchingFilter
                } else {
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }

                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Swaps in the result and redraws the rows. Filter runs this on the UI thread,
                // unlike performFiltering.
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }
}
