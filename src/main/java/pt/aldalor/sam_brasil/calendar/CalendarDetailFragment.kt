/*
 * Builds the detail screen for one calendar entry. onCreateView reads an id and a theme from the
 * arguments, loads the CalendarItem through the calendar DAO, and then calls the inherited
 * setLayout. The overrides of setContent and setBottomButtons first run the DetailFragment
 * versions. They then fill in the title, the date range and the location, and connect the video
 * button to the item's videoLink.
 */
package pt.aldalor.sam_brasil.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is returned when there is no container, or when no arguments were supplied (see
        // the next check).
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.detail_view, container, false)

        // Get arguments
        try {
            val arguments = arguments ?: return null

            val id = arguments.getInt("id")

            // The theme argument is required. If it is missing, this throws a
            // NullPointerException, which the SQLException handler below does not catch.
            this.theme = arguments.getString("theme")!!

            this.item = App.instance.database.calendarDao.queryForId(id)

        } catch (e: SQLException) {
            // A database failure is only logged, and the layout is still built afterwards.
            e.printStackTrace()
        }


        setLayout(view, activity!!)

        return view
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        // This cast requires the item loaded in onCreateView to be a CalendarItem.
        val item = this.item as CalendarItem

        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = item.title

        val sliderLayout = rootView.findViewById<SliderLayout>(R.id.slider)
        val gradient = sliderLayout.findViewById<View>(R.id.gradient)
        // The gradient overlay inside the slider is hidden for calendar details.
        gradient.visibility = View.GONE

        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // The end time is formatted as HH:mm in the default time zone. For example, startDate
        // "15/04", startHour "10:00" and an end at 11:30 give "15/04, 10:00 - 11:30".
        val text = item.startDate + ", " + item.startHour + " - " + simpleDateFormat.format(Date(item.endTimeInMillis))
        val dateTextView = rootView.findViewById<TextView>(R.id.date)
        if (text.isEmpty()) {
            dateTextView.visibility = View.GONE
        } else {
            dateTextView.text = text
            dateTextView.visibility = View.VISIBLE
        }

        val location: String? = item.location
        // The location row is made visible only for a non-null, non-empty location. Otherwise its
        // visibility stays as the layout defines it.
        if (location != null && location.isNotEmpty()) {
            val locationView = rootView.findViewById<TextView>(R.id.location)
            locationView.text = location
            locationView.visibility = View.VISIBLE
        }

    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val activity = activity!!

        val calendarItem = item as CalendarItem
        // The video link is passed to Utils together with the button's icon and container view.
        val videoIdentifier = calendarItem.videoLink
        val imageView = v.findViewById<ImageView>(R.id.video_button_icon)
        val layout = v.findViewById<View>(R.id.video_button)

        Utils.startYoutubeWithFullscreenOption(activity, videoIdentifier, imageView, layout)

    }
}
