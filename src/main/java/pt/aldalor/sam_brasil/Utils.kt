/*
 * Holds app-wide constants and a stateless helper object that screens call for navigation bars,
 * permission checks, image loading, dialogs, date formatting and layout sizing. Most helpers read
 * shared state from App.instance: the preferences store (UPDATE_PRIORITY, UserId, SCREEN_HEIGHT,
 * STORE_LINK, fundo), the local database and the back office client. The update flow depends on
 * order: showUpdateDialog stores UPDATE_PRIORITY, and navigationBar reads it later to colour and
 * show the update banner. The permission helpers request only what is missing under one of the
 * request codes declared here, and return true only when nothing is missing. When they return
 * false, the caller must finish its work in the permission result callback.
 */
package pt.aldalor.sam_brasil

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.sql.SQLException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.max
import kotlin.math.min
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.sam_brasil.calendar.CalendarDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.More
import pt.aldalor.sam_brasil.main_menu.CONTACTS_THEME
import pt.aldalor.sam_brasil.map.Maps
import pt.aldalor.sam_brasil.photos.selfie.PhotoAddSticker
import pt.aldalor.sam_brasil.photos.selfie.PhotoGallery
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.selfie.ImagePager
import pt.aldalor.sam_brasil.user_profile.UserProfile
import pt.aldalor.sam_brasil.user_profile.UserRegister
import java.util.Locale

/**
 * Action codes passed to showDialog as its flag.
 */
internal var DO_NOTHING = -1
internal var FINISH_WITH_OK = 1
internal var BACK_WITH_OK = 0

/**
 * Update priorities, ordered by severity. showUpdateDialog stores one under UPDATE_PRIORITY and
 * raises its blocking dialog only when the new value is greater than the stored one, so this
 * numeric order matters.
 */
internal val UPDATE_DISABLED = 0
internal val UPDATE_NORMAL = 1
internal val UPDATE_CRITICAL = 2
internal val UPDATE_CRITICAL_FORCE = 3

/**
 * 3 MiB in bytes (1024*1024*3 = 3,145,728). getImageBase64 lowers the JPEG quality until the
 * encoded size is at most this.
 */
internal val MB_3 = 1024*1024*3

/**
 * Edge length in dp of both the selected and the unselected slider dots, applied by
 * resizeSliderPageIndicators.
 */
internal var PAGER_INDICATOR_SIZE = 6
/**
 * changeTopBarBgAlpha shows the toolbar separator once the top bar background alpha reaches this
 * value.
 */
internal val MAX_VISIBILITY_TOP_BAR = 1.0f
internal val MAX_OPACITY_TOP_BAR = 0.0f
internal val MAX_DOTS_SLIDER = 5
internal val FONT_PATH = "fonts/gotham.otf"

/**
 * Shared formatters built with the default locale. Unless a method changes their time zone, they
 * read and print in the device's zone.
 */
internal val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
internal val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
internal val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

internal val YOUTUBE_DEV_KEY = "YOUR_YOUTUBE_API_KEY"

/**
 * Request code passed to the Play services error dialog in checkPlayServices; the dialog's result
 * comes back to that activity under this code.
 */
internal var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/**
 * Permission request codes that let onRequestPermissionsResult tell requests apart.
 * checkCameraAndLocationPermissions reuses PHOTO_PERMISSIONS, so that code alone does not say
 * which set of permissions was asked for.
 */
val PHOTO_PERMISSIONS = 122
val TAKE_PHOTO_PERMISSIONS = 123
val CALENDAR_PERMISSIONS = 124
val LOCATION_PERMISSIONS = 125
val STORAGE_PERMISSIONS = 126
val GALLERY_PERMISSIONS = 127
val AR_PERMISSIONS = 128

internal val PUB_BANNER = 1
internal val PUB_INTERSTITIAL = 2

/**
 * A Kotlin object, so a single instance is shared by the whole process; the fields below are its
 * only state.
 */
object Utils {

    val distances: Map<Int, Double> = LinkedHashMap()

    /**
     * Atomic holders, so their values can be read and updated without extra locking.
     */
    internal val success = AtomicBoolean(true)
    internal var receivedResponses = AtomicInteger(0)

    /**
     * Returns a new empty map on each call, so a caller can add entries without touching another
     * caller's map. The other overloads build on it.
     */
    fun  getAnalyticsMap(): HashMap<String, String> {
        return HashMap<String, String>()
    }
    /**
     * Returns false for the eleven listed fragment types and true for any other fragment. Because
     * the check uses is, a subclass of a listed type also returns false.
     */
    fun isFragmentWithBanner(frag: Fragment) : Boolean{
        return !(frag is ImagePager || frag is Maps || frag is More || frag is PhotoAddSticker || frag is PhotoGallery || frag is TakeAPhoto ||  frag is WebviewSimple || frag is UserProfile || frag is UserRegister || frag is Sugestions || frag is MenuXadrez)
    }

    /**
     * Delegates with an empty value, which gives a map with a single entry.
     */
    fun  getAnalyticsMap(key: String): HashMap<String, String> {
        return getAnalyticsMap(key, "")
    }

    /**
     * Builds a fresh map that holds exactly one entry, from key to value.
     */
    fun  getAnalyticsMap(key: String, value: String): HashMap<String, String> {
        val map = getAnalyticsMap()
        map.put(key, value)
        return map
    }

    /**
     * Checks camera, write storage and read storage together. If any is denied, it requests only
     * the denied ones under AR_PERMISSIONS and returns false, and the answer arrives later in the
     * fragment's onRequestPermissionsResult. It returns true only when all three are already
     * granted. fragment.activity!! throws if the fragment is not attached.
     */
    fun checkARPermissions(fragment: Fragment): Boolean {
        val permission1 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.CAMERA)

        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permission3 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission1 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {

            // Calling requestPermissions on the Fragment sends the result to this fragment's
            // callback, not to the activity's.
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), AR_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Only "Noticias" and CONTACTS_THEME are replaced with localized labels; any other theme is
     * shown as given. Tapping the title pops every entry of the back stack. The update
     * banner follows the priority stored by showUpdateDialog.
     */
    fun navigationBar(activity: Activity, theme: String) {
        // Local copy, so the label can be swapped before it is shown.
        var theme = theme

        if (theme == "Noticias"){
            theme = activity.getString(R.string.news_label)
        } else if (theme == CONTACTS_THEME){
            theme = activity.getString(R.string.contacts_label)
        }

        // Resolves the bold font resource. This overload applies it with the BOLD style flag, and
        // the view overload sets it without that flag.
        val mediumtype = ResourcesCompat.getFont(activity, R.font.helveticaneuebold)
        // The title is looked up inside the toolbar view. Both R.id.toolbar and R.id.title must
        // exist in the activity's layout; if the toolbar is missing, the chained lookup throws.
        val toolbar = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)

        toolbar.text = theme
        toolbar.setTypeface(mediumtype, Typeface.BOLD)
        // popBackStack is asynchronous: each call queues one pop. backStackEntryCount is read
        // once, when the range is built, so with 3 entries 3 pops are queued and the root screen
        // is left.
        toolbar.setOnClickListener {
            try{
                // The cast throws ClassCastException when the activity is not a FragmentActivity;
                // the catch below logs it and the tap does nothing.
                val mFragmentManager = (activity as FragmentActivity).supportFragmentManager
                for (i in 0 until mFragmentManager.backStackEntryCount) {
                    mFragmentManager.popBackStack()
                }
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }

        val searchBar = activity.findViewById<View>(R.id.search)

        // Each tap adds a new search fragment over main_container and puts it on the back stack.
        // It slides up on entry, and when Back pops it, it slides down; the exit and pop-enter
        // slots have no animation.
        searchBar.setOnClickListener {
            val searchFragment = SearchFragment.newInstance()
            (activity as FragmentActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_up,0,0,R.animator.slide_down)
                    .add(R.id.main_container, searchFragment).addToBackStack(null).commit()
        }

        val updateMessage = activity.findViewById<TextView>(R.id.tv_updates)
        // Reads the priority stored by showUpdateDialog. When nothing is stored, the default keeps
        // the banner hidden.
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED ){
            updateMessage.visibility = View.VISIBLE

            // Any value other than NORMAL and CRITICAL gets the forced colour, including
            // CRITICAL_FORCE and any unknown number.
            when (updatePriority) {
                UPDATE_NORMAL -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }


            // Tapping the banner opens the store page, whatever the priority.
            updateMessage
                    .setOnClickListener{
                        goToGoogleStore(activity)
                    }
        } else {
            updateMessage.visibility = View.GONE
        }
    }

    /**
     * Works like navigationBar(activity, theme), but looks up the toolbar, search and banner views
     * under v, so a fragment layout can carry its own bar. Strings, colours and the fragment
     * manager still come from activity, and the font is set without the BOLD style.
     */
    fun navigationBar(v: View, theme: String, activity: Activity) {
        var theme = theme

        if (theme == "Noticias"){
            theme = activity.getString(R.string.news_label)
        } else if (theme == CONTACTS_THEME){
            theme = activity.getString(R.string.contacts_label)
        }

        val mediumtype = ResourcesCompat.getFont(activity, R.font.helveticaneuebold)
        // Lookups are limited to v's hierarchy, so both R.id.toolbar and R.id.title must be inside
        // v.
        val toolbar = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)

        toolbar.text = theme
        toolbar.typeface = mediumtype
        toolbar.setOnClickListener {
            try{
                // As in the other overload, the pops are queued and a wrong activity type is only
                // logged.
                val mFragmentManager = (activity as FragmentActivity).supportFragmentManager
                for (i in 0 until mFragmentManager.backStackEntryCount) {
                    mFragmentManager.popBackStack()
                }
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }

        val searchBar = v.findViewById<View>(R.id.search)

        searchBar.setOnClickListener {
            val searchFragment = SearchFragment.newInstance()
            (activity as FragmentActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_up,0,0,R.animator.slide_down)
                    .add(R.id.main_container, searchFragment).addToBackStack(null).commit()
        }

        // Reads the same stored priority as the other overload, so both bars show the same banner
        // state.
        val updateMessage = v.findViewById<TextView>(R.id.tv_updates)
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED ){
            updateMessage.visibility = View.VISIBLE

            when (updatePriority) {
                UPDATE_NORMAL -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateMessage.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }

            updateMessage
                    .setOnClickListener{
                        goToGoogleStore(activity)
                    }
        } else {
            updateMessage.visibility = View.GONE
        }

    }

    /**
     * A Double is printed with pattern 0.0#, which gives one or two decimals and uses the locale's
     * decimal separator: 3.0 gives "3.0" and 2.456 gives "2.46". Any other value goes through
     * toString, so null gives "null".
     */
    fun format(number: Any?): String {
        return if (number is Double) {
            DecimalFormat("0.0#").format(number)
        } else {
            number.toString()
        }
    }

    /**
     * Puts the item id and the theme into the arguments. A CalendarItem opens
     * CalendarDetailFragment; every other item opens InfoDetailFragment. The chosen fragment is
     * then handed to MainActivity.performTransaction.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        val bundle = Bundle()
        var fragment: Fragment = InfoDetailFragment()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        if (item is CalendarItem)
            fragment = CalendarDetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }


    /**
     * Opens Maps with the boolean argument "mapa" set to true.
     */
    fun startMapFragment(activity: MainActivity){
        var fragment: Fragment = Maps()
        val bundle = Bundle()
        bundle.putBoolean("mapa", true)
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Encodes str as a QR code of about 130 dp square in pixels, and paints set modules black and
     * all others white into an ARGB_8888 bitmap. It returns null when ZXing rejects the input with
     * IllegalArgumentException; a WriterException propagates to the caller.
     */
    @Throws(WriterException::class)
    fun createQRCode(str: String, activity: Activity): Bitmap? {
        val writer = MultiFormatWriter()
        val matrix: BitMatrix = try {
            // Passing null hints leaves error correction and margin at ZXing's defaults.
            writer.encode(str, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity), null)

        } catch (e: IllegalArgumentException) {
            return null
        }

        val width = matrix.width
        val height = matrix.height
        // Row-major pixel array, so pixel (x, y) sits at y * width + x. With width 390, pixel (5,
        // 2) is at index 785.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, dpToPx(130, activity), 0, 0, width, height)
        return bitmap
    }

    /**
     * Adds nextFragment over main_container on top of current, which stays underneath, and records
     * it on the back stack. It does nothing when current is null or not added, because
     * requireFragmentManager would throw. commitAllowingStateLoss lets the commit run after state
     * is saved, but the transaction is lost if the activity is later restored.
     */
    fun createFragment(current: Fragment?, nextFragment: Fragment) {
        if (current != null && current.isAdded) {
            current
                    .requireFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_container, nextFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }
    }

    @Suppress("DEPRECATION")
    fun setWebview(webView: WebView, item: Item){
        // safeBrowsingEnabled exists only from API 26, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val webSettings = webView.settings
            webSettings.safeBrowsingEnabled = false
        }

        // A null or empty html hides the web view, so no blank area is left.
        if (item.html != null) {
            val items = item.html
            if (!items.isEmpty()) {
                // Wraps the item HTML in a page that loads FONT_PATH from the app's assets as its
                // body font. Images stay inline with max-width 100% and height auto, so they
                // shrink to the column width and keep their aspect ratio.
                val htmlString = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/"+ FONT_PATH +"\")}body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>"
                val result = htmlString + items + "</body></html>"

                webView.visibility = View.VISIBLE

                val settings = webView.settings

                // SINGLE_COLUMN lays the content out to the view width, and the transparent
                // background lets the screen behind show through.
                settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                webView.setBackgroundColor(Color.TRANSPARENT)

                webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null)
                webView.isScrollContainer = false
            } else {
                webView.visibility = View.GONE
            }
        } else {
            webView.visibility = View.GONE
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY exists only from API 24; older versions use the single-argument form.
     */
    private fun fromHtml(html: String): Spanned {
        val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
        return result
    }

    /**
     * Scans linearly and returns the value of the first option whose name equals name exactly. It
     * returns null when options is null, when no name matches, or when the matching option's value
     * is null.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        if (options != null) {
            for (option in options) {
                if (option.name == name) {
                    return option.value
                }
            }
        }
        return null
    }

    /**
     * The greedy .* makes the match start at the last v= in the string, and the capture stops at
     * the first character outside [a-zA-Z0-9]. For "watch?v=abc123&t=5" it returns abc123; text
     * without v= followed by a letter or digit returns null.
     */
    fun getYoutubeIdFrom(youtubeLink: String): String? {
        val pattern: Pattern = Pattern.compile("^.*v=([a-zA-Z0-9]+).*\$")
        val matcher: Matcher = pattern.matcher(youtubeLink)
        if (matcher.find())
            return matcher.group(1)
        return null
    }

    /**
     * Takes the link from the item's stored options under the key optionValue. The button is
     * hidden when there is no link or no id can be extracted; otherwise it is shown and wired to
     * YoutubeMainMenuListener1.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionValue: String) {
        val youtubeLink = Utils.getValueFrom(item.optionsStored, optionValue)
        if (youtubeLink.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            val videoId = Utils.getYoutubeIdFrom(youtubeLink)
            if (videoId.isNullOrEmpty()) {
                videoButton.visibility = View.GONE
            } else {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener(YoutubeMainMenuListener1(activity, videoId))
            }
        }
    }


    /**
     * Works like the item overload but takes the link directly, and wires
     * YoutubeMainMenuListener2.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, value: String?, videoButton: ImageView) {
        if (value.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            val videoId = Utils.getYoutubeIdFrom(value)
            if (videoId.isNullOrEmpty()) {
                videoButton.visibility = View.GONE
            } else {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener(YoutubeMainMenuListener2(activity, videoId))
            }
        }
    }
    /**
     * Builds one slide for a 360 image. A null image shows the not-found drawable. A non-null
     * image with a null or empty link sets no source at all. With centerCrop the image fills the
     * slide and is cropped; otherwise CenterInside fits the whole image.
     */
    fun newSlider360(context: Context, image: Image360Item?, centerCrop: Boolean) : BaseSliderView{
        val textSlider: BaseSliderView = DefaultSliderView(context)
        if (image != null) {
            val imageUrl = image.sourceLink
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                textSlider.setUrl(imageUrl,
                        R.drawable.image_not_found,
                        R.drawable.image_not_found)
            }
        } else {
            textSlider.image(R.drawable.image_not_found)
        }

        if (centerCrop) {
            textSlider.setScaleType(BaseSliderView.ScaleType.CenterCrop)
        } else {
            textSlider.setScaleType(BaseSliderView.ScaleType.CenterInside)
        }

        return textSlider;
    }
    /**
     * Unlike the main menu variant, the button always stays visible and only swaps between the
     * inactive and active icons. The click listener goes on the parent, so the whole surrounding
     * view is tappable once an id is found. Without an id the parent keeps whatever listener it
     * already had.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, item: InfoItem, videoButton: ImageView, videoButtonParent: View, optionValue: String) {
        val youtubeLink = Utils.getValueFrom(item.optionsStored, optionValue)
        if (youtubeLink.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        } else {
            val videoId = Utils.getYoutubeIdFrom(youtubeLink)
            if (videoId.isNullOrEmpty()) {
                videoButton.setImageResource(R.drawable.loud_inactive)
            } else {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener(YoutubeOptionListener1(activity, videoId))
            }
        }
    }


    /**
     * Works like the item overload but takes the link directly, and wires YoutubeOptionListener2
     * on the parent.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, value: String?, videoButton: ImageView, videoButtonParent: View) {

        if (value.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        } else {
            val videoId = Utils.getYoutubeIdFrom(value)
            if (videoId.isNullOrEmpty()) {
                videoButton.setImageResource(R.drawable.loud_inactive)
            } else {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener(YoutubeOptionListener2(activity, videoId))
            }
        }
    }

    /**
     * Builds a slide for a regular Image by the same rules as newSlider360: a null image shows the
     * not-found drawable, and a blank link sets no source.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean) : BaseSliderView{
        val textSlider: BaseSliderView = DefaultSliderView(context)
        if (image != null) {
            val imageUrl = image.sourceLink
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                textSlider.setUrl(imageUrl,
                        R.drawable.image_not_found,
                        R.drawable.image_not_found)
            }
        } else {
            textSlider.image(R.drawable.image_not_found)
        }

        if (centerCrop) {
            textSlider.setScaleType(BaseSliderView.ScaleType.CenterCrop)
        } else {
            textSlider.setScaleType(BaseSliderView.ScaleType.CenterInside)
        }

        return textSlider;
    }

    /**
     * Builds a slide from a local drawable. The scale type is set only when centerCrop is false,
     * so true leaves DefaultSliderView's own default.
     */
    fun newSlider(context: Context, res: Int, centerCrop: Boolean) : BaseSliderView{
        val imageSlider = DefaultSliderView(context)
        imageSlider.setImage(res)
        if (!centerCrop) {
            imageSlider.setScaleType(BaseSliderView.ScaleType.CenterInside)}
        return imageSlider;
    }

    /**
     * Loads the first stored image for the item. When there is none and hideIfNullImage is set, a
     * circle view goes INVISIBLE so it keeps its space, and any other view goes GONE. Full screen
     * receives the remote link as ImagePath.
     */
    @Throws(SQLException::class)
    fun fillImageView(
        context: Fragment,
        imageView: ImageView,
        item: Any?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        // The database lookup may throw SQLException. A null result selects the fallback branch
        // below.
        val image = App.instance.database.lookupFirstImageFor(item)
        if (image != null){
            // High-priority request that caches both the source and the transformed image on disk
            // (DiskCacheStrategy.ALL).
            val requestOptions = RequestOptions()
                            .priority(Priority.HIGH)
                            .placeholder(R.drawable.image_not_found)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
            // The result is not reassigned because, on a fresh RequestOptions, these calls change
            // the object in place.
            if (isCircle) {
                requestOptions.circleCrop()
            } else {
                requestOptions.centerCrop()
            }
            // Glide.with(fragment) ties the load to the fragment's lifecycle, so the load is
            // paused or cleared with it.
            Glide.with(context)
                    .load(image.sourceLink)
                    .apply(requestOptions)
                    .into(imageView)
            if (goToFullscreen) {
                imageView.setOnClickListener(UtilsFillImageViewClickListener(image))
            }
            // The view is made visible again in case an earlier bind with no image hid it.
            imageView.visibility = View.VISIBLE
        } else {
            if (hideIfNullImage) {
                if (isCircle) {
                    imageView.visibility = View.INVISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                // Without hiding, the not-found drawable is shown and the view is made visible.
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null or empty link counts as no image. Full screen receives the link as ImagePath.
     */
    @Throws(SQLException::class)
    fun fillImageViewRatting(
        context: Fragment,
        imageView: ImageView,
        imagelink: String?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        if (imagelink != null && imagelink != ""){
            // The placeholder here is login_template, but the branch for a missing link below
            // still uses image_not_found.
            val requestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.login_template)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            if (isCircle) {
                requestOptions.circleCrop()
            } else {
                requestOptions.centerCrop()
            }
            Glide.with(context)
                    .load(imagelink)
                    .apply(requestOptions)
                    .into(imageView)
            if (goToFullscreen) {
                imageView.setOnClickListener(UtilsFillImageViewRattingClickListener(imagelink))
            }
            imageView.visibility = View.VISIBLE
        } else {
            if (hideIfNullImage) {
                if (isCircle) {
                    imageView.visibility = View.INVISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    @Throws(SQLException::class)
    fun fillImageViewSelfie(activity: Activity, imageView:ImageView, item:Any, goToFullscreen: Boolean){
        val image : Image = App.instance.database.lookupFirstImageFor(item)
        if(image.path != null && image.sourceLink != null ){
            val localLink = image.path
            val file = getImageFile(localLink)
            if(file!= null){
                // A local file is shown centred inside the view with no animation and a white
                // placeholder.
                Glide.with(activity)
                    .load(file)
                    .apply(RequestOptions()
                        .centerInside()
                        .dontAnimate()
                        .placeholder(R.color.white)).into(imageView)
            }
            else {
                Glide.with(activity)
                    .asBitmap()
                    .load(image.sourceLink)
                    .apply(
                        RequestOptions()
                            .priority(Priority.HIGH)
                            .placeholder(R.color.white)
                            .dontAnimate())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            bitmap: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Stretches the bitmap to the view's width and height at the moment it
                            // arrives, without keeping the aspect ratio and without filtering.
                            val bitmapEfects = Bitmap.createScaledBitmap(bitmap, imageView.width, imageView.height, false)
                            imageView.setImageBitmap(bitmapEfects)

                            // Saving is skipped without write permission. The image still shows,
                            // and the next call downloads it again because no local file exists.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                App.instance.saveAsImage(bitmapEfects, image)

                        }
                    })
            }
            // The fullscreen click is wired whether the image came from disk or from the network.
            if (goToFullscreen) {
                imageView.setOnClickListener(UtilsFillImageViewSelfieClickListener(activity, image))
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }


    @Throws(SQLException::class)
    fun fillPublicity(activity: Activity, imageView: ImageView, publicityItem: Publicity, goToFullscreen: Boolean){
        // A null image URL shows the not-found drawable instead.
        if(publicityItem.geturlImage() != null) {
            val requestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .placeholder(R.color.white)
                   .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()

            // No load is started for an activity that is finishing. The click listener below is
            // still attached in that case.
            if(!activity.isFinishing) {
                Glide.with(activity).load(publicityItem.geturlImage()).apply(requestOptions).into(imageView)
            }

            if (goToFullscreen) {
                imageView.setOnClickListener(UtilsFillPublicityClickListener(activity, publicityItem))
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    fun fixMediaDir() {
        // Creates DCIM/Camera under the external storage root if it is missing. The result of
        // mkdirs is ignored, so a failure goes unreported.
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaDir = File(sdcard, "DCIM/Camera")
            if (!mediaDir.exists()) {
                mediaDir.mkdirs()
            }
        }
    }

    fun canOpenLink(potentialUrl: String?) : Boolean {
        // True only for non-null text that the platform's WEB_URL pattern matches in full. Because
        // matches() covers the whole string, a link surrounded by other words fails.
        return (potentialUrl != null && Patterns.WEB_URL.matcher(potentialUrl).matches())
    }

    fun getImageFile(path: String): File? {
        // Returns the File only when something exists at path. A directory also counts, since only
        // exists() is checked.
        val file = File(path)
        return if (!file.exists()) {
            null
        } else {
            file
        }
    }

     fun resizeSliderPageIndicators(slider: SliderLayout) {
        // Gives selected and unselected dots the same size, PAGER_INDICATOR_SIZE dp square, so the
        // selected dot is no larger than the others.
        slider.pagerIndicator.setDefaultSelectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
        slider.pagerIndicator.setDefaultUnselectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
    }

    // Converting dp to pixel
    fun dpToPx(dp: Int, context: Context?): Int {
        // Pixels are dp times screen density, rounded to the nearest integer: 130 dp at density
        // 3.0 gives 390. A null context gives density 0, so every result is 0.
        val density = context?.resources?.displayMetrics?.density ?: 0.0f
        return Math.round(dp * density)
    }

    /**
     * Reads outHeight and outWidth, which a BitmapFactory decode fills in, usually one run with
     * inJustDecodeBounds set. For a 4000×3000 source and a 1000×750 request, the halves are
     * 2000×1500: 1500 > 750 and 2000 > 1000 gives 2, then 750 > 750 fails, so the result is 2 and
     * decoding yields 2000×1500. An image that is already no larger than requested in both sides
     * gives 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = (height / 2)
            val halfWidth: Int = (width / 2)

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Stretches source to exactly newWidth×newHeight, because ScaleToFit.FILL ignores the aspect
     * ratio, and uses filtering. The source is then recycled, so callers must not use it
     * afterwards. A null source returns null.
     */
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        val matrix = Matrix()
        if (source != null) {
            matrix.setRectToRect(RectF(0F, 0F, source.width.toFloat(), source.height.toFloat()), RectF(0F, 0F, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            val result = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            source.recycle()
            return result
        }
        return null
    }

    fun getDialog(activity: Activity, message: String, clickListener: DialogInterface.OnClickListener) : AlertDialog.Builder {
        // Builds and at once shows a non-cancelable dialog with a single Ok button. The returned
        // builder has already been shown, so calling show on it again opens a second dialog.
        val dialogBuilder = AlertDialog.Builder(activity)

        dialogBuilder.setMessage(message)
            .setTitle("Aviso")
            .setPositiveButton("Ok", clickListener)
            .setCancelable(false)
            .show()

        return dialogBuilder
    }

    /**
     * Ok acts on flag: FINISH_WITH_OK finishes this activity, BACK_WITH_OK goes back, and any
     * other flag does nothing.
     */
    fun showDialog(activity: Activity, message: String, flag: Int) : AlertDialog.Builder {
        // Delegates to getDialog, so the title, the single button and the non-cancelable behaviour
        // are shared.
        return getDialog(activity, message, UtilsShowDialogClickListener(flag, activity))

    }

    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        // Sets the top bar background alpha, then shows the toolbar separator only when alpha is
        // at or above MAX_VISIBILITY_TOP_BAR (1.0): 1.0 shows it, 0.6 hides it.
        val topBg = rootView.findViewById<View>(R.id.topBarBg)
        if (topBg != null) {
            topBg.alpha = alpha
        }
        if (topBg.alpha >= MAX_VISIBILITY_TOP_BAR) {
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.GONE
        }
    }

    /**
     * True when no entry is PERMISSION_DENIED. An empty array also gives true.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * Opens the system details screen for this app. A null activity does nothing.
     */
    fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.addCategory(Intent.CATEGORY_DEFAULT)
        // The package: URI selects which app's details screen opens.
        i.data = Uri.parse("package:" + context.packageName)
        // These flags start the settings screen in a new task, keep it out of history and leave it
        // out of recents.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(i)
    }

    /**
     * Same pattern as checkARPermissions without the camera. Missing storage permissions are
     * requested under STORAGE_PERMISSIONS and the method returns false; it returns true when both
     * are granted.
     */
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permission3 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.size > 0) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), STORAGE_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Checks write and read calendar permissions. Missing ones are requested under
     * CALENDAR_PERMISSIONS and the method returns false; it returns true when both are granted.
     */
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.WRITE_CALENDAR)

        val permission3 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.READ_CALENDAR)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CALENDAR)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR)
        }

        if (listPermissionsNeeded.size > 0) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), CALENDAR_PERMISSIONS)
            return false
        }
        return true
    }


    /**
     * Checks only fine location; coarse location is not requested here.
     */
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (listPermissionsNeeded.size > 0) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), LOCATION_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Check if the given service is running
     *
     * @return true if running, false otherwise
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Compares fully qualified class names, so a class with the same simple name in another
        // package does not match.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
        }

        return false
    }

    /**
     * Activity variant in which the caller chooses the request code. The result arrives in the
     * activity's onRequestPermissionsResult.
     */
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val permission2 = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permission3 = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.size > 0) {
            activity.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }
        return true
    }

    /**
     * Requests camera and fine location under PHOTO_PERMISSIONS, the same code as
     * checkPhotoPermissions. If both requests can be pending at once, the result handler has to
     * look at the returned permission names.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.CAMERA)

        val permission3 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (listPermissionsNeeded.size > 0) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Checks the same three permissions as checkARPermissions, but requests them under
     * PHOTO_PERMISSIONS.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        val permission1 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.CAMERA)

        val permission2 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permission3 = ContextCompat.checkSelfPermission(fragment.activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission1 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }


    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new View stands in so the call can still be made.
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    /**
     * Case-insensitive check for a local part of letters, digits and ._%+-, then @, then a domain
     * of letters, digits, dots and hyphens ending in a dot and 2 to 6 letters. The ^ and $ anchors
     * make find() test the whole string, so an address with no dotted ending fails.
     */
    fun validEmail(email: String): Boolean {
        val EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$"

        val pattern = Pattern
                .compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)

        val matcher = pattern.matcher(email)

        return matcher.find()
    }

    /**
     * Same three permissions with a caller-chosen code. requireActivity throws
     * IllegalStateException when the fragment is detached.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val permission1 = ContextCompat.checkSelfPermission(fragment.requireActivity(),
                Manifest.permission.CAMERA)

        val permission2 = ContextCompat.checkSelfPermission(fragment.requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permission3 = ContextCompat.checkSelfPermission(fragment.requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (permission1 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permission2 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permission3 == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
                fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }
        return true
    }

    /**
     * Shows an Image from its saved file when one exists; otherwise it downloads sourceLink as a
     * bitmap, shows it and saves it. Either path hides the loading bar when the image arrives.
     * Both targets are CustomTarget instances with no size given, so Glide loads at the original
     * size instead of the view's size.
     */
    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image){

        val showImage = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                loading.visibility = View.GONE
                imageView.setImageDrawable(resource)
            }

            // Glide calls onLoadCleared when it frees the resource. Swapping to the placeholder
            // stops the view from drawing a freed image.
            override fun onLoadCleared(placeholder: Drawable?) {
                imageView.setImageDrawable(placeholder)
            }
        }
        // Shows the downloaded image and keeps a local copy of it
        val saveAndShowImage = object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                loading.visibility = View.GONE
                imageView.setImageBitmap(resource)
                // Only the download path saves, so an image that is already on disk is not written
                // again.
                App.instance.saveAsImage(resource, image)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                imageView.setImageDrawable(placeholder)
            }
        }

        val localLink = image.path
        val file = getImageFile(localLink)

        if(file != null){
            Glide.with(imageView.context)
                    .load(file)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.image_not_found))
                    .into(showImage)
        }
        else {
            Glide.with(imageView.context)
                    .asBitmap()
                    .load(image.sourceLink)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.image_not_found))
                    .into(saveAndShowImage)
        }
    }

    /**
     * Gathers the three requests below into one answer. After the third reply the caller gets
     * onResponse(null) only if all three succeeded, otherwise onResponse("error").
     */
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String){
        // Reports back once the three requests below have answered
        val countingListener = UtilsPerformBackOfficeListener(listener)
        // The three calls are issued one after another without waiting, so the replies can arrive
        // in any order.
        App.instance.backOffice.getHighlights(countingListener, null, 0, 100)

        App.instance.backOffice.getInfos(countingListener, theme, 0, 100)
        App.instance.backOffice.getCalendar(countingListener, 0, 100)

    }

    fun showLoginNeededDialog (current: Fragment){
        // Uses the framework AlertDialog rather than the AppCompat one. The null listener lets Ok
        // simply dismiss it, and since it is not cancelable, Ok is the only way out.
        android.app.AlertDialog.Builder(current.activity).setMessage(current.getString(R.string.login_needed))
                .setPositiveButton(current.getString(R.string.ok), null)
                .setCancelable(false)
                .show()
    }
    /**
     * A UserId of -1 means no user is logged in. The like state comes from the local database, and
     * the icon changes before the server answers. On failure the icon is turned back.
     */
    fun likeItem(fragment: Fragment, likeIcon : ImageView, likesNum : TextView?, item : InfoItem){
        val userId = App.instance.preferences.getInt("UserId", -1)
        if(userId == -1){
            Utils.showLoginNeededDialog(fragment)
        }
        else{
            val userliked = Utils.userLikesItem(item)
            // The like state logged here decides between the like and the unlike request.
            Log.d("userliked", "" +userliked.toString())
            if(!userliked) {
                // The pulse animation plays only when liking; unliking just swaps the icon.
                val bounce = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
                likeIcon.startAnimation(bounce)
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                // likesNum may be null when the screen has no counter; it is passed to the
                // listener unchanged.
                App.instance.backOffice.postItemLike(UtilsLikeItemLikeListener(likesNum, item, userId, fragment, likeIcon), userId, item)
            }
            else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)

                App.instance.backOffice.postItemDislike(UtilsLikeItemDislikeListener(likesNum, item, userId, likeIcon), userId, item)
            }
        }
    }
    /**
     * Same flow as likeItem, but for calendar items through the agenda like and dislike calls. The
     * dislike listener gets no fragment.
     */
    fun likeAgenda(fragment: Fragment, likeIcon : ImageView, likesNum : TextView?, item : CalendarItem){
        val userId = App.instance.preferences.getInt("UserId", -1)
        if(userId == -1){
            Utils.showLoginNeededDialog(fragment)
        }
        else{
            val userliked = Utils.userLikesItem(item)
            Log.d("userliked", "" +userliked.toString())
            if(!userliked) {
                val bounce = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
                likeIcon.startAnimation(bounce)
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postAgendaLike(UtilsLikeAgendaLikeListener(likesNum, item, userId, fragment, likeIcon), userId, item)
            }
            else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)

                App.instance.backOffice.postAgendaDislike(UtilsLikeAgendaDislikeListener(likesNum, item, userId, likeIcon), userId, item)
            }
        }

    }

    /**
     * False when no user is logged in (UserId -1); otherwise asks the local database whether this
     * user liked the item.
     */
    fun userLikesItem(item: Item): Boolean {

        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            return false
        } else {
            return App.instance.database.userLikesItem(item, userId)
        }
    }


        /**
         * Looks only at the active network and is true when it is connected or still connecting.
         * No active network gives false. It does not test whether the internet is reachable;
         * isInternetAvailable does that.
         */
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting
        }

    /**
     * Compresses to JPEG at quality 100, then lowers the quality by 15 per pass (85, 70, 55, …)
     * until the encoding is at most MB_3 bytes. The result is returned as Base64 with no line
     * breaks. Each pass encodes the original bitmap again, not the previous JPEG.
     */
    fun getImageBase64(bitmap: Bitmap) :String{
        var byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        var quality = 100

        while (byteArrayOutputStream.size() > MB_3) {
            // A new stream is used for each pass; the old one would keep the previous bytes and
            // the new encoding would be appended after them.
            byteArrayOutputStream = ByteArrayOutputStream()
            quality -= 15
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        }

        val b = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(b, Base64.NO_WRAP)
    }

    /**
     * Writes image_<name>.<extension> into the app-private directory created by getDir,
     * overwriting any existing file. Only "png" selects PNG; any other extension is written as
     * JPEG at quality 100. Failures are only logged and the path is still returned, so the file
     * may be missing or partial.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String):String {
        val cw = ContextWrapper(context);
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        val supportFormat = if(extension != "png") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        val path = File(directory, "image_" + name + "." + extension);

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(path,false)
            bitmapImage.compress(supportFormat, 100, fos);
        } catch (e: Exception) {
            e.printStackTrace();
        }
        // Closing in a separate try means the stream is still closed after a compress failure.
        try {
            fos?.close();
        } catch ( e: IOException) {
            e.printStackTrace();
        }

        return path.getAbsolutePath()
    }

    /**
     * Takes height before width. The result has exactly the requested size, and the overflow is
     * cut equally from both sides.
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = source.width;
        val sourceHeight = source.height;

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        val xScale = newWidth.toFloat() / sourceWidth;
        val yScale = newHeight.toFloat() / sourceHeight;
        // For a 400×200 source scaled to 100×100: xScale is 0.25 and yScale is 0.5, so the scale
        // is 0.5 and the scaled size is 200×100. Then left is −50 and top is 0, so 50 px are cut
        // from each side.
        val scale = max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        val scaledWidth = scale * sourceWidth;
        val scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        val left = (newWidth - scaledWidth) / 2;
        val top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        val targetRect =  RectF(left, top, left + scaledWidth, top + scaledHeight)

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        // dest keeps the source's bitmap config.
        val canvas = Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Draws bitmap clipped to a centred circle on a canvas 4 px larger on every side, then strokes
     * a ring on the same circle. The radius is half the smaller side, so non-square input is also
     * cut to a circle. A 100×80 bitmap gives a 108×88 output with the circle centred at (54, 44)
     * and a radius of 40.
     */
    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {
        val widthLight = bitmap.width
        val heightLight = bitmap.height


        val roundPx = min(heightLight / 2, widthLight / 2)


        val pixLight = 4 //change it here
        val lightNewWidth = widthLight + pixLight * 2
        val lightNewHeight = heightLight + pixLight * 2
        val output = Bitmap.createBitmap(lightNewWidth, lightNewHeight, Bitmap.Config.ARGB_8888)


        val canvas = Canvas(output)
        // Clears the canvas to full transparency, so the area outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0)


        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        canvas.drawCircle((widthLight / 2 + pixLight).toFloat(), (heightLight / 2 + pixLight).toFloat(), roundPx.toFloat(), paint)


        // SRC_IN keeps bitmap pixels only where the circle was drawn, which gives the round clip.
        // The mode is reset before the ring is stroked.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, pixLight.toFloat(), pixLight.toFloat(), paint)
        paint.xfermode = null


        paint.style = Paint.Style.STROKE
        // Without a context the ring keeps the Paint's default colour, and dpToPx returns 0, which
        // Paint draws as a hairline.
        if (context != null) {
            paint.color = context.resources.getColor(android.R.color.white)
        }
        paint.strokeWidth = dpToPx(1, context).toFloat()
        canvas.drawCircle((widthLight / 2 + pixLight).toFloat(), (heightLight / 2 + pixLight).toFloat(), roundPx.toFloat(), paint)

        return output
    }
    /**
     * Only checks that both strings are present and non-empty; it does not parse them or check
     * their ranges.
     */
    fun itemHasValidCoordinates (item: InterestPoint): Boolean{
        return (item.latitude != null && item.latitude!!.isNotEmpty()
                && item.longitude != null && item.longitude!!.isNotEmpty())
    }
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        // getPackageInfo throws NameNotFoundException for a package that is not found, and that is
        // mapped to false.
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    /**
     * Keeps the image's aspect ratio and fixes one side from the bounds. For a wide box (ratio >
     * 1) the height stays maxHeight and the width follows; otherwise the width stays maxWidth. An
     * 800×800 image in a 300×200 box becomes 200×200. Bounds that are not positive return the same
     * image.
     */
    fun resizeMaxWidth(image:Bitmap, maxWidth:Int, maxHeight: Int ):Bitmap{
        var newWidth = maxWidth
        var newHeight = maxHeight
        if (maxHeight > 0 && maxWidth > 0) {
            val ratioBitmap = image.width.toFloat() / image.height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            if (ratioMax > 1) {
                newWidth = (newHeight * ratioBitmap).toInt()
            }
            else{
                newHeight = (newWidth / ratioBitmap).toInt()
            }

            return Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
        }
        return image
    }

    /**
     * True only when Play services report SUCCESS. For an error the user can resolve, it first
     * shows the platform's resolution dialog, whose result returns under
     * PLAY_SERVICES_RESOLUTION_REQUEST. Every error returns false.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    googleApiAvailability.getErrorDialog(activity, resultCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST)!!
                            .show()
            }
            return false
        }
        return true
    }

    fun isInternetAvailable(context: Context): Boolean {
        // Allows network calls on the calling thread by relaxing its StrictMode policy, and the
        // relaxed policy stays in place after this returns.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

         if (isOnline(context)) {
            try {
                        // Makes a blocking HTTP request to a fixed endpoint with a 1.5 s connect
                        // timeout. Only status 204 with an empty body counts as online; a proxy or
                        // portal that rewrites the reply gives another code or a body, so it reads
                        // as offline. Any exception gives false, and the caller's thread blocks
                        // until the request ends.
                        val urlc = URL("http://clients3.google.com/generate_204").openConnection() as HttpURLConnection
                        urlc.setRequestProperty("User-Agent", "Android")
                        urlc.setRequestProperty("Connection", "close")
                        urlc.connectTimeout = 1500
                        urlc.connect()
                        return urlc.responseCode == HttpURLConnection.HTTP_NO_CONTENT && urlc.contentLength == 0;
                    } catch (e: Exception) {
                    }
                }
                return false;
    }

    fun formatMyHour(time: Long): String {
        // Formats epoch milliseconds as 24-hour HH:mm in the device's time zone.
        val formatDate = Date(time)
        return hourFormat.format(formatDate).toString()
    }

    @Throws(ParseException::class)
    fun formatMyDate(dateString: String): Date {
        // Changes the shared formatter, so every later use of dateFormat is also in UTC. parse
        // reads only as far as the seconds, so trailing text such as milliseconds or Z is accepted
        // and ignored.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }

    fun slideUp(view: View) {
        val animate = TranslateAnimation(0f, 0f, 0f, -150f)
        animate.duration = 500
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.clearAnimation()
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(animate)
    }

    @Throws(ParseException::class)
    fun formatMyLastUpdate(dateString: String): String {
        // The text is parsed as UTC and printed as "HH:mm dd/MM/yyyy" in the device's zone: a
        // stored 12:00 UTC shows as 09:00 on a device three hours behind.
        val formatDate: Date = formatMyDate(dateString)
        return "${hourFormat.format(formatDate)} ${dayFormat.format(formatDate)}"
    }

    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        // Reads the media DATA column for the URI and returns the file path from its first row.
        // managedQuery ties the cursor to the activity, which closes it. A URI with no rows makes
        // getString throw, because moveToFirst fails.
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    fun getOutputMediaFile(type: Int, context: Context): File? {
        // Builds, but does not create, a timestamped JPEG path in a folder under public Pictures
        // named after the app, and creates that folder if needed. Only MEDIA_TYPE_IMAGE yields a
        // file; other types, or a folder that cannot be made, give null. Names have one-second
        // precision, so two calls in the same second return the same path.
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.resources.getString(R.string.app_name))
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("photo", "APP_PREFERENCES failed to create directory")
                return null
            }
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(Date())
        return if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            File(mediaStorageDir.path + File.separator
                            + "IMG_" + timeStamp + ".jpg")
        } else {
            null
        }
    }

    fun convertToBitmap(data: ByteArray): Bitmap {
        // Decodes the whole array with BitmapFactory.
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Stores updateValue as the new UPDATE_PRIORITY, which navigationBar reads. It colours the
     * banner by severity and, for the two critical levels, builds a non-cancelable dialog. It
     * returns true for both critical levels even when the dialog is not shown.
     */
    fun showUpdateDialog(updateValue: Int, activity: Activity,
                         updatesListener: (DialogInterface, Int) -> Unit, updateAvailableView: TextView): Boolean {
        var showingDialog = false;
        updateAvailableView.setOnClickListener{
            goToGoogleStore(activity)
        }

        // The old priority must be read before it is overwritten, because the check below compares
        // against it.
        val currentPriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()
        if (updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE
        } else if (updateValue == UPDATE_NORMAL){
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
        } else {
            val builder = android.app.AlertDialog.Builder(activity)

            builder.setTitle(activity.getString(R.string.updates_dialog))
                    .setPositiveButton(activity.getString(R.string.update)){_, _ ->
                        goToGoogleStore(activity)
                    }

            updateAvailableView.visibility = View.VISIBLE
            // Critical: the negative button runs the caller's updatesListener, so the user can
            // continue.
            if (updateValue == UPDATE_CRITICAL){
                builder.setMessage(activity.getString(R.string.updates_normal))
                builder.setNegativeButton(activity.getString(R.string.continue_string),
                        updatesListener)
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))

            } else {
                // Forced: the only other choice besides updating is exit, which finishes the
                // activity.
                builder.setMessage(activity.getString(R.string.updates_forced))
                builder.setNegativeButton(activity.getString(R.string.exit)){_, _ -> activity.finish()}
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))

            }
            showingDialog = true;
            // Stored 2 and new 3 shows the dialog. Stored 3 and new 3 shows nothing, so the same
            // level does not pop up again. Stored 3 and new 2 also shows nothing, and the stored
            // value drops to 2.
            if (updateValue > currentPriority) {
                val alert = builder.setCancelable(false).create()
                alert.show()
            }
        }
        return showingDialog;
    }

    fun goToGoogleStore(activity: Activity){
        val appPackage = activity.applicationContext.packageName

        // Falls back to a market URI built from this package's name when no STORE_LINK is stored.
        // startActivity throws ActivityNotFoundException when nothing can handle the link.
        val storeLink = App.instance.preferences.getString("STORE_LINK", "market://details?id=$appPackage")

        Log.e("BO", "App package: $storeLink")

        activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(storeLink))
        )
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return 1
        }
    }

    fun setContentWithLeftSpace(activity: Activity, view: View) {
        // Sets the view's height to what remains of the stored screen height after the bottom
        // navigation, the big slider, the tabs and the status bar. Nothing happens when
        // SCREEN_HEIGHT was never stored (-1).
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1){
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabsHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            //                            top status bar height
            var topStatusBarHeight: Int
            // The platform's status_bar_height dimen is looked up by name; 0 if it is not found.
            val statusBarResId: Int = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarResId > 0) {
                topStatusBarHeight = activity.resources.getDimensionPixelSize(statusBarResId)
            } else {
                topStatusBarHeight = 0
            }
            //                             bottom navigation height
            var bottomNavHeight: Int
            // The bottom navigation height is looked up among the app's own resources, where
            // merged library resources also live; 0 if it is absent.
            val designNavResId = activity.resources.getIdentifier("design_bottom_navigation_height",
                    "dimen",
                    activity.packageName)
            if (designNavResId > 0) {
                bottomNavHeight = activity.resources.getDimensionPixelSize(designNavResId)
            } else {
                bottomNavHeight = 0
            }

            // The height is assigned in a task posted to the main thread, so it runs after the
            // current work on that thread.
            Handler(Looper.getMainLooper()).post {
                // For example, 2000 − 168 − 600 − 144 − 72 = 1016 px.
                val linearLayoutContentHeight = screenHeight - bottomNavHeight - sliderHeight - tabsHeight - topStatusBarHeight
                view.layoutParams.height = linearLayoutContentHeight
            }
        }
    }

    fun getLeftSpace(activity: Activity, view: View): Int {
        // Same subtraction as setContentWithLeftSpace, but returns the pixels instead of applying
        // them; -1 when SCREEN_HEIGHT is unset. The result can be negative when the screen is
        // shorter than the fixed parts.
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1){
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabsHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            //                            top status bar height
            var topStatusBarHeight: Int
            val statusBarResId: Int = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarResId > 0) {
                topStatusBarHeight = activity.resources.getDimensionPixelSize(statusBarResId)
            } else {
                topStatusBarHeight = 0
            }
            //                             bottom navigation height
            var bottomNavHeight: Int
            val designNavResId = activity.resources.getIdentifier("design_bottom_navigation_height",
                    "dimen",
                    activity.packageName)
            if (designNavResId > 0) {
                bottomNavHeight = activity.resources.getDimensionPixelSize(designNavResId)
            } else {
                bottomNavHeight = 0
            }
            return screenHeight - bottomNavHeight - sliderHeight - tabsHeight - topStatusBarHeight
        } else {
            return -1
        }
    }
    /**
     * Accepts colour text with or without a leading #: "FF0000" becomes "#FF0000", which is opaque
     * red. Null or unparsable text falls back to back_row_color. A colour name fails because # is
     * always put in front of it.
     */
    fun getColor (color : String?, context: Activity) : Int{
        color?.let {
            var colorString = color
            if (!color.startsWith("#"))
                colorString = "#$color"
            try{
                return Color.parseColor(colorString)
            } catch (e: IllegalArgumentException){
                e.printStackTrace()
            }
        }
        return context.resources.getColor(R.color.back_row_color)
    }

    fun performHighlightsRequests(listener: Listener<Any>) {
        // Fetches today's product highlights and hands the answer to listener through a wrapping
        // listener.
        val countingListener = UtilsPerformHighlightsListener(listener)
        App.instance.backOffice.getProductTodaysHighlights(countingListener)
    }

    /**
     * Needs both coarse and fine location permission. It returns whichever cached fix is newer; a
     * missing fix counts as time 0. GPS wins only when it is strictly newer, so on a tie or with
     * no GPS fix the network fix is returned, and it may be null. For GPS at 1000 ms and network
     * at 2000 ms it returns network; with only a GPS fix it returns GPS.
     */
    fun getLastKnownLocation(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gpsLocation: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val networkLocation: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                return if (((gpsLocation?.time
                                ?: 0) - (networkLocation?.time
                                ?: 0)) > 0) {
                    gpsLocation
                } else {
                    networkLocation
                }
            }
        else{
            // Without permission it returns a Location with an empty provider at latitude and
            // longitude 0.
            val location = Location("")
            location.longitude = 0.0
            location.latitude = 0.0
            return  location
            }
    }

    /**
     * Parses text with milliseconds and a quoted literal Z. No zone is set, so the time is read
     * and printed in the same default zone and the clock time stays as written: "…T14:05:00.000Z"
     * gives 14:05. Unparsable input gives an empty string.
     */
    fun getHora(dateString: String) : String {

        var input  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        var output = SimpleDateFormat("HH:mm")
        try {
            val dateObj = input.parse(dateString)

            return output.format(dateObj)


        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  ""
    }

    /**
     * Same parsing as getHora; prints a two-digit day and the short month name in the default
     * locale, or an empty string on failure.
     */
    fun getDiaSemana(dateString: String) : String {

        var input  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        var output = SimpleDateFormat("dd MMM")
        try {
            val dateObj = input.parse(dateString)

            return output.format(dateObj)


        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  ""
    }


    /**
     * Formats "start date - end date | start time - end time" with dates as dd MMM yyyy. The hour
     * pattern ends in a space, so each time carries a trailing space. startDate and endDate must
     * be Strings; a null or another type makes the cast throw. Only a ParseException gives an
     * empty result.
     */
    fun getDataDetail(item : InfoItem) : String {

        val input  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val output = SimpleDateFormat("dd MMM yyyy")
        val hora = SimpleDateFormat("HH:mm ")
        try {
            val startDate = input.parse(item.startDate as String)
            val endDate = input.parse(item.endDate as String)

            val startformatted = output.format(startDate)
            val endformated =  output.format(endDate)

            val strstahora = hora.format(startDate)
            val strendhora = hora.format(endDate)
            return "$startformatted - $endformated | $strstahora - $strendhora"


        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  ""
    }


    /**
     * Short month name and two-digit year of the start date, read in the default zone; an empty
     * string when parsing fails.
     */
    fun getDataTab(item : InfoItem) : String {
        val input  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val output = SimpleDateFormat("MMM YY")
        try {
            val startDate = input.parse(item.startDate as String)
            return output.format(startDate)


        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  ""
    }


    /**
     * Epoch milliseconds of the parsed text, read in the default zone as in getHora. The Calendar
     * step only takes the Date's time back out. Returns 0 when parsing fails.
     */
    fun dateToMiliseconds(dateString: String) : Long {

        var input  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        try {
            val dateObj = input.parse(dateString)

            val calendar = Calendar.getInstance()
            calendar.time = dateObj

            return calendar.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  0
    }

    /**
     * Derives a key from userID followed by guid, using a fresh random 24-byte salt, and returns
     * "1000:salt:hash" with both parts in Base64 (32 characters each for 24 bytes). The salt
     * changes on every call, so the same inputs give different strings, and checking a value means
     * deriving again with its stored salt. A null guid is appended as the text "null". Any failure
     * returns an empty string.
     */
    fun hashGenerator(userID: String, guid: String?): String {

        try {
            val rand = SecureRandom()
            val salt = ByteArray(24)
            rand.nextBytes(salt)
            val passToHash = userID + guid
            val pass = passToHash.toCharArray()
            return "1000:${Base64.encodeToString(salt, Base64.NO_WRAP)}:${Base64.encodeToString(generateKey(pass, salt).encoded, Base64.NO_WRAP)}"
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and a 192-bit (24-byte) output. The 1000 here must
     * match the prefix that hashGenerator writes.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generateKey(passphraseOrPin: CharArray, salt: ByteArray): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val keySpec = PBEKeySpec(passphraseOrPin, salt, 1000, 192)
        return factory.generateSecret(keySpec)
    }

    /**
     * Rotates by orientation degrees, clockwise on screen, and createBitmap sizes the result to
     * the rotated bounds, so 90 or 270 swaps width and height. With 0 it calls createScaledBitmap
     * at the same size.
     */
    fun rotateBitmap(bMap :Bitmap, orientation:Int):Bitmap {
        var bMapRotate:Bitmap? = null
        var matrix: Matrix?
        Log.d("Time", "Rotate init" + System.currentTimeMillis())
        if (orientation != 0) {
            matrix = Matrix()
            //Rotacionar
            matrix.postRotate(orientation.toFloat())
            bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.width, bMap.height, matrix, true)
        }
        else
            bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.width, bMap.height, true);
        return bMapRotate!!
    }



    /**
     * Returns a dialog with no title, a transparent window background and the progresslayout
     * content, which cannot be cancelled. Back cannot close it, so the caller must show it and
     * dismiss it.
     */
    fun progressDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.progresslayout)
        return dialog
    }

    /**
     * A blank type means a calendar item and any other type means an info item. A locally stored
     * item opens at once. Otherwise it is fetched behind a cancelable wait dialog; cancelling it
     * goes back, and a failed fetch shows an error.
     */
    @Throws(SQLException::class)
    fun checkIfNotifIDExistsInBD(activity: Activity, senderIntentId: String, id: Int, type : String?) {
        if (type.isNullOrBlank()){
            // queryForId returns null when no row has this id, and that leads to the remote fetch
            // below.
            val storedItem = App.instance.database.calendarDao.queryForId(id)

            if (storedItem != null){
                startDetailViewFromIntent(activity, senderIntentId, id, type)
            } else {
                var dialog = ProgressDialog (activity)
                dialog.isIndeterminate = true
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                // setContentView comes after show because ProgressDialog builds its own content
                // when it is first shown; set earlier, the wait layout would be replaced.
                dialog.setContentView(R.layout.wait)
                dialog.setOnCancelListener(UtilsCheckIfNotifIdExistsCancelListener(dialog, activity))
                // When offline, a toast appears but the wait dialog stays open until the user
                // cancels it.
                if (isOnline(activity)) {
                    App.instance.backOffice.getCalendarByID(id, UtilsCheckIfNotifIdExistsCalendarListener(activity, dialog, id, senderIntentId, type))
                } else {
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // A non-blank type is looked up among info items instead of calendar items.
            val storedItem = App.instance.database.infoDao.queryForId(id)

            if (storedItem != null){
                startDetailViewFromIntent(activity, senderIntentId, id, type)
            } else {
                var dialog = ProgressDialog (activity)
                dialog.isIndeterminate = true
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                dialog.setContentView(R.layout.wait)
                // The info branch uses a different cancel listener class from the calendar branch,
                // and the same fetch-or-toast steps follow.
                dialog.setOnCancelListener(UtilsCheckIfNotifIdExistsCancelListener3(dialog, activity))
                if (isOnline(activity)) {
                    App.instance.backOffice.getInfoByID(id, UtilsCheckIfNotifIdExistsInfoListener(activity, dialog, id, senderIntentId, type))
                } else {
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The id goes into the arguments under the key senderIntentId, so the detail fragment must
     * read it with that same key. A blank type opens the calendar detail with the calendar label
     * as its theme; otherwise the type string itself is the theme. activity must be a MainActivity
     * or the cast throws.
     */
    fun startDetailViewFromIntent(
            activity: Activity,
            senderIntentId: String,
            id: Int,
            type: String?,
    ) {
        val bundle = Bundle()
        var fragment: Fragment = InfoDetailFragment()
        if (type.isNullOrBlank()){
            fragment = CalendarDetailFragment()
            bundle.putString("theme", activity.getString(R.string.calendar_label))

        } else {
            bundle.putString("theme", type)

        }
        bundle.putInt(senderIntentId, id)

        fragment.arguments = bundle
        (activity as MainActivity).performTransaction(fragment)
    }

    /**
     * Cycles the main background through sp_1 to sp_8, one step per call. The stored "fundo" value
     * picks the drawable and is then advanced, wrapping from 8 back to 1, and the first use
     * defaults to 1. With fundo 8, sp_8 is shown and 1 is stored. A stored value outside 1..8
     * matches nothing, so the background stays as it is and the value is not advanced.
     */
    fun changebackground (activity: Activity){
        val preferences = App.instance.preferences
        val layoutback = activity.findViewById<View>(R.id.background_main) as FrameLayout
        var imagemposition = preferences.getInt("fundo", 1)

        when (imagemposition){
            1 -> {
                layoutback?.setBackground(activity.resources.getDrawable(R.drawable.sp_1))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            2 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_2))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            3 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_3))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            4 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_4))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            5 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_5))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            6 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_6))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            7 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_7))
                preferences.edit().putInt("fundo", imagemposition +1).apply()
            }
            8 -> {
                layoutback?.setBackground(activity?.resources?.getDrawable(R.drawable.sp_8))
                preferences.edit().putInt("fundo", 1).apply()
            }
            else -> {
            }
        }
    }

    /**
     * A fixed set of sixteen constants with no fields; their names and order are all they carry.
     */
    enum class AnalyticsAppCenter {
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login
    }
}
