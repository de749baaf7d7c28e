/*
 * Shows a grid of images loaded with Glide; tapping a cell opens FullScreenImage with that image's
 * path and description. Images come either from the image table, when no INFO_THEME argument is
 * given, or from the first image of each info item in the theme. itemsAdaptor and itemsDescription
 * are parallel lists: fetchData appends to both together, and the click handler and adapter index
 * them by the same grid position. Pull-to-refresh checks the connection, asks the back office for
 * a token, may show an update dialog, and then performUpdates reloads both lists and notifies the
 * adapter.
 */
package pt.aldalor.sam_brasil.photos.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FullScreenImage
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.main_menu.GALERIA_THEME

class ImageGrid : Fragment() {

    lateinit var v: View
    /**
     * Image source links, one per grid cell. The description for a cell sits in itemsDescription
     * at the same index.
     */
    private var itemsAdaptor:  MutableList<String> = mutableListOf()
    private var itemsDescription: MutableList<String> = mutableListOf()
    private var theme : String? = null
    private lateinit var adapter: ImageAdapter
    private lateinit var listView: GridView
    lateinit var swipe : SwipeRefreshCustom
    // Without a theme argument, images are read from the image table instead of the info items
    private var getFromDatabase = false

    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.photos_gallery, container, false)

        activity = getActivity()
        val bundle = arguments
        if (bundle != null) theme = bundle.getString("INFO_THEME")
        // This must run before the default below. If theme were defaulted first, getFromDatabase
        // would always be false. Example: with no arguments, theme is null, so getFromDatabase
        // becomes true, and theme then becomes GALERIA_THEME for the title bar and the later
        // request.
        getFromDatabase = theme == null

        if (theme == null){
            theme = GALERIA_THEME
        }

        Utils.navigationBar(v,theme!!,activity!!)
        listView = v.findViewById(R.id.gridview)
        // The grid shows no_content_available whenever the adapter count is 0.
        listView.emptyView = v.findViewById(R.id.no_content_available)

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(getActivity(), FullScreenImage::class.java)
                // Both lists are indexed by the same position, so they must stay the same length.
                intent.putExtra("ImagePath", itemsAdaptor[position])
                intent.putExtra("DESCRIPTION", itemsDescription[position])
                startActivity(intent)
            }
        }

        // Fills the lists before the adapter exists, so the first getCount already sees the data.
        fetchData()

        adapter = ImageAdapter()
        listView.adapter = adapter


        swipe = v.findViewById(R.id.swipe_container)
        swipe.setMyScrollableView(listView)
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener  {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    // update never runs offline, so the spinner has to be stopped here.
                    swipe.isRefreshing = false
                }
            }
        })
        return v
    }

    private fun fetchData() {
        if (getFromDatabase) {
            val extraImages = App.instance.database.imageDao.queryForAll()
            for (extraImage in extraImages) {
                itemsAdaptor.add(extraImage.sourceLink!!)
                // An empty description keeps the two lists aligned.
                itemsDescription.add("")
            }
        }
        else {
            val infos = App.instance.database.getInfoItemsFiltered("category", theme, -1L, "orderValue", true)
            for (info in infos) {
                // Infos without an image add nothing, so a grid position does not always match an
                // info's position.
                val image: Image? = App.instance.database.lookupFirstImageFor(info)
                if (image != null) {
                    itemsAdaptor.add(image.sourceLink!!)
                    // When the title is hidden, FullScreenImage receives an empty description.
                    if (info.isShowTitle) itemsDescription.add(info.title!!)
                    else itemsDescription.add("")
                }
            }
        }
    }

    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Callbacks can arrive after the fragment is detached; this guard stops them from
                // touching views or the activity.
                if (isAdded) {
                    if (response != null && response is Int)
                        // For an Int response, when showUpdateDialog returns true, refreshing
                        // stops here and performUpdates runs only from the dialog callback.
                        // Otherwise, or for a null or non-Int response, updates run at once.
                        if (Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, v.findViewById<TextView>(R.id.update_available))
                        ) swipe.isRefreshing = false
                        else performUpdates()
                    else performUpdates()
                }
            }
        })
    }

    fun performUpdates() {
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // The spinner stops whatever the outcome, but only a null response rebuilds
                    // the grid.
                    swipe.isRefreshing = false
                    if (response == null) {
                        // fetchData only appends, so both lists must be cleared first to avoid
                        // duplicate cells.
                        itemsAdaptor.clear()
                        itemsDescription.clear()
                        fetchData()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }, theme!!, 0, 100)
    }

    /**
     * Reads the fragment's lists directly, so any change to them needs notifyDataSetChanged.
     */
    inner class ImageAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return itemsAdaptor.size
        }

        override fun getItem(position: Int): String {
            return itemsAdaptor[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Reuses a recycled cell when one is given and inflates only when there is none.
            if (convertView == null) {
                convertView = activity!!.layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)
            }

            val imageView = convertView!!.findViewById<ImageView>(R.id.itemgallery)


            // The placeholder shows while loading, DiskCacheStrategy.ALL caches both the source
            // and the transformed image, and centerCrop fills the cell.
            var options =  RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();

            // Glide ties the request to the fragment's lifecycle, and loading into a reused
            // ImageView replaces any earlier request for it.
            Glide.with(this@ImageGrid).load(getItem(position)).apply(options).into(imageView);
            return convertView
        }
    }
}
