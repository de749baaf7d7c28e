/*
 * Detail screen for a single interest point, built on DetailFragment. onCreateView loads the point
 * named by the "id" argument into the inherited item field and stores the "theme" argument. It
 * then hands the view to setLayout. The setContent and setBottomButtons overrides first run the
 * parent's version and then adapt the result for a map point. The image area is removed when the
 * point has no image, the title, artist and date rows are hidden, and the location line shows the
 * location or else the title.
 */
package pt.aldalor.sam_brasil.map

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment

class MapDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container the fragment gets no view.
        if (container == null)
            return null

        val rootView: View = inflater.inflate(R.layout.detail_view, container, false)

        try {
            val b = arguments
            if (b != null) {
                val id: Int = b.getInt("id")
                // "theme" must be present, because the !! throws when it is missing.
                val title: String = b.getString("theme")!!
                theme = title

                // A SQLException here is only printed, so setLayout still runs with whatever item
                // already holds.
                item = App.instance.database.interestPointsDao.queryForId(id)
            } else {
                return null
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, requireActivity())
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast relies on item having been loaded from interestPointsDao.
        val point = item as InterestPoint

        val slider: SliderLayout = rootView.findViewById(R.id.slider)
        val imageRelativeLayout: RelativeLayout = rootView.findViewById(R.id.slider_area)

        // With no first image the whole slider area is removed. Otherwise only the slider's
        // gradient overlay is hidden.
        if (App.instance.database.lookupFirstImageFor(point) == null) {
            //There are no images, so hide Slider's container
            imageRelativeLayout.visibility = View.GONE
        } else {
            //Hide gradient because the slider has images
            slider.findViewById<View>(R.id.gradient).visibility = View.GONE
        }

        // Title
        val title: TextView = rootView.findViewById<View>(R.id.title_main) as TextView
        title.text = point.title
        title.visibility = View.GONE

        // Artist Name
        val artist: TextView = rootView.findViewById(R.id.artist_name)
        artist.visibility = View.GONE

        // Location
        val local: String? = point.location
        val location: TextView = rootView.findViewById<View>(R.id.locality) as TextView

        // A null or empty location falls back to the point's title. Only the non-empty branch
        // forces VISIBLE, so the fallback keeps the layout's own visibility.
        if (local.isNullOrEmpty()) {
            location.text = point.title
        } else {
            location.text = local
            location.visibility = View.VISIBLE
        }

        // Hide TimeDate
        val datesParent: LinearLayout = rootView.findViewById(R.id.date_parent)
        datesParent.visibility = View.GONE
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val videoImage: ImageView = v.findViewById(R.id.video_button_icon)
        // SRC_ATOP tints the video icon grey while keeping its shape.
        videoImage.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
    }
}
