/*
 * Builds a detail screen for one item: a navigation bar, a web view with the item's content, a
 * photo or (for InterestPoint items only) an image slider, title and date, and bottom buttons to
 * share the item or open its link. The fields item and theme are lateinit, so both must be
 * assigned before setLayout or onResume runs. On every resume the view scrolls to the top and, for
 * CalendarItem items and InfoItem items outside the "Artistas" category, a report with comments,
 * rating and likes is fetched from backOffice. The report is shown and its like count is written
 * back through the matching DAO. The comment and rating buttons open ItemComments or ItemRatings
 * with bundle arguments that describe the item, but only when online.
 */
package pt.aldalor.sam_brasil.lists.small_rows_list

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FullScreenImage
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.MAX_DOTS_SLIDER
import pt.aldalor.sam_brasil.STORAGE_PERMISSIONS
import pt.aldalor.sam_brasil.items_ratings.ItemComments
import pt.aldalor.sam_brasil.items_ratings.ItemRatings

open class DetailFragment : Fragment() {
    /**
     * The runtime type of item picks the slider or the photo, which report endpoint and DAO are
     * used, and which bundle keys the comment and rating screens get. Reading it before assignment
     * throws UninitializedPropertyAccessException.
     */
    protected open lateinit var item: Item
    /**
     * Only read in setLayout, where it is passed to Utils.navigationBar.
     */
    protected lateinit var theme: String

    /**
     * The bundle keys depend on the type: an InfoItem sends "InfoId" with IsInfoType true, and a
     * CalendarItem sends "CalendarId" with IsInfoType false. Any other Item gets neither key
     * because the when has no else branch. This listener is attached only in getReport, which runs
     * only for those two types.
     */
    private val commentListener = View.OnClickListener {
        if (Utils.isOnline(requireActivity())) {
            val commentFrag = ItemComments()
            val b = Bundle()

            when {
                item is InfoItem -> {
                    b.putInt("InfoId", item.id)
                    b.putBoolean("IsInfoType", true)
                }
                item is CalendarItem -> {
                    b.putInt("CalendarId", item.id)
                    b.putBoolean("IsInfoType", false)
                }
            }
            // The key says theme, but it carries the item title, not the theme field.
            b.putString("INFO_THEME", item.title)
            commentFrag.arguments = b
            Utils.createFragment(this, commentFrag)
        }
        else{
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike the comment listener, the id always goes under "InfoId", and only the "Is_Info" flag
     * tells the rating screen which type it is.
     */
    private val ratingListener = View.OnClickListener {
        if (Utils.isOnline(requireActivity())) {
            val b = Bundle()
            val rating = ItemRatings()

            when {
                item is InfoItem -> b.putBoolean("Is_Info", true)
                item is CalendarItem -> b.putBoolean("Is_Info", false)
            }
            b.putInt("InfoId", item.id)
            b.putString("INFO_THEME", item.title)
            rating.arguments = b
            Utils.createFragment(this, rating)
        }
        else{
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Order of steps: navigation bar, web content, slider, then title/date/photo and buttons.
     * configImageSlider hides the photo for InterestPoint items, but setContent still fills that
     * hidden ImageView.
     */
    protected fun setLayout(v: View, activity: Activity){
        Utils.navigationBar(v, theme, activity)
        val wv = v.findViewById<WebView>(R.id.web)
        Utils.setWebview(wv, item)
        configImageSlider(v)
        // Add item's photo and texts to the content
        setContent(v)
        //Add bottom buttons
        setBottomButtons(v)
    }

    override fun onResume() {
        super.onResume()
        // The no-argument Handler binds to the calling thread's looper. The scroll to the top is
        // delayed 100 ms, and view? skips it if the view is gone by then.
        val handler=Handler()
        handler.postDelayed({
            view?.findViewById<ScrollView>(R.id.scroll_view_list)?.scrollTo(0, 0)
        }, 100)
        // Decision table: a CalendarItem gets a report; an InfoItem gets one unless its category
        // is "Artistas"; "Artistas" items and every other type hide report_bar. Because this runs
        // on each resume, counts refresh after returning from the comments or rating screen.
        if (item !is CalendarItem){
            if (item is InfoItem){
                if ((item as InfoItem).category != "Artistas"){
                    getReport(requireView())
                }
                else{
                    requireView().findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
                }
            }
            else{
                requireView().findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
            }
        }
        else{
            getReport(requireView())
        }
        Log.d("Detail", "OnResume")
    }

    private fun configImageSlider(v: View) {
        // Only InterestPoint items use the slider, and their single photo view is hidden. Every
        // other type hides the slider instead.
        if (item is InterestPoint){
            val photo = v.findViewById<ImageView>(R.id.photo)
            photo.visibility = View.GONE

            val slider = v.findViewById<SliderLayout>(R.id.slider)
            Utils.resizeSliderPageIndicators(slider)
            // Auto-cycling is stopped, so slides change only by swipe.
            slider.stopAutoCycle()

            try {
                // Populate slider with images
                val images = App.getInstance().database.lookupImagesFor(item)
                when {
                    images.size > 0 -> {
                        for (image in images) {
                            val sliderSmallView = Utils.newSlider(requireActivity(), image, true)
                            val slider_fullscreen_bt = v.findViewById<View>(R.id.slider_fullscreen_bt)
                            when {
                                // With exactly one image, the fullscreen button opens it. With
                                // several, that button is made non-clickable and each slide opens
                                // its own image on tap. For example, 3 images give three slides,
                                // and each listener captures the image of its own loop pass.
                                images.size <= 1 -> {
                                    // If there's just 1 image, create a ClickListener for the fullscreen button
                                    slider_fullscreen_bt.isClickable = true
                                    slider_fullscreen_bt.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            // An image without a sourceLink ignores the tap.
                                            if (image.sourceLink != null) {
                                                val intent = Intent(activity, FullScreenImage::class.java)
                                                intent.putExtra("ImagePath", image.sourceLink)
                                                startActivity(intent)
                                            }
                                        }
                                    })
                                }
                                else -> {
                                    // If there are more images, create a ClickListener for the current slider
                                    slider_fullscreen_bt.isClickable = false
                                    sliderSmallView.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                                        override fun onSliderClick(slider: BaseSliderView) {
                                            if (image.sourceLink != null) {
                                                val intent = Intent(activity, FullScreenImage::class.java)
                                                intent.putExtra("ImagePath", image.sourceLink)
                                                startActivity(intent)
                                            }
                                        }

                                    })
                                }
                            }
                            slider.addSlider(sliderSmallView)
                        }
                        when {
                            // One image means no indicator dots and no swiping. More than
                            // MAX_DOTS_SLIDER images swap the dots for a text counter. A count
                            // from 2 up to MAX_DOTS_SLIDER keeps the default dots.
                            images.size == 1 -> {
                                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                                slider.disableInteractions()
                            }
                            images.size > MAX_DOTS_SLIDER -> {
                                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                                val numIndicator = v.findViewById<TextView>(R.id.customPageIndicator)
                                numIndicator.visibility = View.VISIBLE
                                //set custom indicator text
                                numIndicator.text = ("1" + "/" + slider.sliderCount)
                                slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                        //do nothing
                                    }

                                    override fun onPageScrollStateChanged(state: Int) {
                                        //do nothing
                                    }

                                    override fun onPageSelected(position: Int) {
                                        // position is zero-based, so with 12 slides and position 4
                                        // the text reads "5/12".
                                        numIndicator.text = ((position + 1).toString() + "/" + slider.sliderCount)
                                    }
                                })
                            }
                        }
                    }
                    else -> {
                        // Create a slider with a "not found" image
                        slider.addSlider(DefaultSliderView(requireActivity())
                                .image(R.drawable.image_not_found)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop))

                        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        slider.disableInteractions()
                    }
                }
            }
            catch (e: SQLException){
                e.printStackTrace()
            }
        }
        else{
            v.findViewById<SliderLayout>(R.id.slider).visibility = View.GONE
        }
    }

    /**
     * Open so subclasses can replace or extend how the photo, title and date are filled.
     */
    protected open fun setContent(v: View) {
        // Populate photo ImageView
        val photo = v.findViewById<ImageView>(R.id.photo)
        Utils.fillImageView(this, photo, item, true, true, true)

        // Update title text
        (v.findViewById(R.id.artist_name) as TextView).text = item.title

        // Update date text
        (v.findViewById(R.id.artist_date) as TextView).text = item.formatedDate
        (v.findViewById(R.id.artist_date) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
    }

    /**
     * Only text is shared: the subject is the app name, " - " and the title, and the body is the
     * title, a blank line, then the plain text of the item's html and an optional link line.
     */
    private fun shareImage(){
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + item.title)
            var text = ""
            val description = item.html
            // Html.fromHtml strips markup. A null or empty html leaves text empty, so the body
            // becomes just the title followed by two newlines.
            when {
                (description != null && description.isNotEmpty()) -> text = Html.fromHtml(item.html).toString()
            }
            when {
                item.link != null -> {
                    // A link that is blank after trimming adds no "Link:" line.
                    if (item.link.trim().isNotEmpty()) {
                        text += "\n\nLink: " + item.link
                    }
                }
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + text)

            try {
                // If no app can handle the chooser, ActivityNotFoundException shows the
                // compatible_apps toast. Other failures, here or while building the intent in the
                // outer try, show the generic error toast.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_method)))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            }
            catch (ex: Exception){
                ex.printStackTrace()
                Toast.makeText(requireActivity(), getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }
        catch (e: Exception){
            e.printStackTrace()
            Toast.makeText(requireActivity(), getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Sharing resumes here after the permission request from the share button. Any other
        // outcome, including another request code, shows a toast and opens the app's settings
        // through Utils.startInstalledAppDetailsActivity.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    protected open fun setBottomButtons(v: View){
        //Set on click listener for share button
        v.findViewById<View>(R.id.share_button).setOnClickListener {
            // When the check returns false, sharing happens only later through
            // onRequestPermissionsResult.
            if (Utils.checkStoragePermissions(this@DetailFragment)) {
                shareImage()
            }
        }
        //Set on click listener for open in browser button
        val openBrowser = v.findViewById<View>(R.id.openInBrowser)
        // Any non-null link, even an empty one, gets a purple icon and a click handler. A null
        // link only gets a gray icon, and taps do nothing.
        if (item.link != null){
            val browserIcon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            browserIcon.drawable.setColorFilter(resources.getColor(R.color.purple), PorterDuff.Mode.SRC_ATOP)
            openBrowser.setOnClickListener {
                try {
                    var url = item.link
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://$url"
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
                catch (e: Exception){
                    // A failure to open the link, such as no app handling ACTION_VIEW, is only
                    // printed.
                    e.printStackTrace()
                }
            }
        }
        else{
            val browserIcon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            browserIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun getReport(v: View){
        val likesIcon = v.findViewById<ImageView>(R.id.likes_icon)
        val likes = v.findViewById<TextView>(R.id.likes_number)

        //if the user likes the item, set heart filled
        if (Utils.userLikesItem(item)){
            likesIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }

        // When offline, comments and rating show "-", but the report request below is still sent.
        if (!Utils.isOnline(requireActivity())){
            v.findViewById<TextView>(R.id.comments).text = "-"
            v.findViewById<TextView>(R.id.rating).text = "-"
        }

        when {
            item is InfoItem -> {
                likes.text = (item as InfoItem).likes.toString()

                // The tap target is the icon's parent container, so the whole like area reacts to
                // taps.
                val likeContainer = likesIcon.parent as View

                likeContainer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.likeItem(this@DetailFragment, likesIcon, likes, item as InfoItem)
                    }
                })

                val listener = object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The response arrives asynchronously, so isAdded skips the UI and DAO
                        // updates once the fragment has left its activity. That guard also makes
                        // the activity!! below non-null.
                        if (isAdded) {
                            if (response != null) {
                                (v.findViewById<View>(R.id.comments) as TextView).text = (response as APIInterface.Report).totalComments.toString()
                                (v.findViewById<View>(R.id.rating) as TextView).text = Utils.format(response.averageRating)
                                (v.findViewById<View>(R.id.likes_number) as TextView).text = response.totalLikes.toString()

                                (item as InfoItem).likes = response.totalLikes
                                // The server's like count is saved locally so the stored item
                                // matches what is shown.
                                val infoDao = App.getInstance().database.infoDao
                                infoDao.update(item as InfoItem)
                            } else {
                                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                App.getInstance().backOffice.getInfoReport(listener, item.id)
            }
            item is CalendarItem -> {
                // Same flow as the InfoItem branch, but it goes through likeAgenda,
                // getCalendarReport and calendarDao.
                likes.text = (item as CalendarItem).likes.toString()

                val likeContainer = likesIcon.parent as View

                likeContainer.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        Utils.likeAgenda(this@DetailFragment, likesIcon, likes, item as CalendarItem)
                    }
                })

                val listener = object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (isAdded) {
                            if (response != null) {
                                (v.findViewById<View>(R.id.comments) as TextView).text = (response as APIInterface.Report).totalComments.toString()
                                (v.findViewById<View>(R.id.rating) as TextView).text = Utils.format(response.averageRating)
                                (v.findViewById<View>(R.id.likes_number) as TextView).text = response.totalLikes.toString()

                                (item as CalendarItem).likes = response.totalLikes
                                val calendarDao = App.getInstance().database.calendarDao
                                calendarDao.update(item as CalendarItem)
                            } else {
                                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                App.getInstance().backOffice.getCalendarReport(listener, item.id)
            }
        }
        (v.findViewById(R.id.comment_button_top) as View).setOnClickListener(commentListener)
        (v.findViewById(R.id.rating_button_top) as View).setOnClickListener(ratingListener)
    }
}
