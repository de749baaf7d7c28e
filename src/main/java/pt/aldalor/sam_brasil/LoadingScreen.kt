/*
 * Runs the start-up screen. It reads notification extras from the launching intent, resets stored
 * version and token data, and uses connectivity, first-run and language-change flags to decide
 * whether to ask the user before downloading content. performBackOfficeRequests fetches a token,
 * may show an update dialog, and then calls performUpdates, which fires the back-office requests.
 * Those requests share one listener that counts responses in receivedResponses and clears success
 * on the first non-null result. When every counted response has arrived, or a failure is
 * tolerated, checkPublicity either shows the next interstitial banner or, on a full first run,
 * prefetches all stored images with downloadAllImages first.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread
import kotlin.text.Charsets

import needle.Needle
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil._libraries.ContextWrapper

class LoadingScreen : Activity() {
    /**
     * Set once a full-screen banner is tapped, so that the next onResume starts the main screen.
     */
    private var bannerClick = false
    /**
     * Assigned at the top of onCreate from the application's preferences, before any other method
     * reads it. Every method here relies on that order.
     */
    lateinit var preferences: SharedPreferences

    /**
     * Keeps track of success of each request.
     */
    val success = AtomicBoolean(true)

    /**
     * Keeps track of number of responses to know when everything is done.
     */
    val receivedResponses = AtomicInteger(0)

    /**
     * Indicates if a notification URL is being opened
     */
    var fromNotificationUrl = false

    /**
     * Indicates if the user switched the language
     */
    var changingLanguage = false

    /**
     * Tells if it's the first time the app runs
     */
    var firstTime = true

    /**
     * Set by the negative button of the pre-download dialog. The same requests still run, but
     * checkPublicity then skips the image prefetch and goes straight to banners.
     */
    private var minimumServices = false

    /**
     * Waits for all the images to be downloaded.
     */
    lateinit var countDownLatch: CountDownLatch

    /**
     * Resolves a public host name through DNS. Any exception, such as having no network, leaves
     * the result false. The call blocks, so here it is only called from worker threads.
     */
    fun isConnectedToInternet(): Boolean {
        var connected = false
        try {
            if (InetAddress.getByName("google.com").toString() != "")
                connected = true
        } catch (ignored: Exception) {
        }
        return connected
    }

    /**
     * Order matters here. Preferences are loaded before the intent extras are stored, and the
     * locale is set before setContentView so the layout is inflated in it. The connectivity check
     * runs on a worker thread, and its outcome is posted back to the UI thread to show dialogs or
     * start the requests.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = App.getInstance().preferences
        changingLanguage = preferences.getBoolean("ChangingLanguage", false)

        val bundle = intent.extras
        if (bundle != null) {
            // A non-empty "url" extra opens the link in a browser and finishes this screen.
            // fromNotificationUrl then keeps startMainActivity from opening the main screen,
            // although the rest of onCreate still runs.
            for (key in bundle.keySet()) {
                if (key == "url") {
                    if (bundle.get(key) != null) {
                        val url = bundle.get(key).toString()

                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        if (url != "") {
                            fromNotificationUrl = true
                            browserIntent.data = Uri.parse(url)
                            startActivity(browserIntent)
                            finish()
                        }
                    }
                }
                // A non-empty "theme" extra records the notification's category in preferences,
                // along with its content id.
                if (key == "theme") {
                    if (bundle.get(key) != null) {
                        val theme = bundle.get(key).toString()
                        if (theme != "") {
                            preferences.edit().putString("LoadNotification", theme).apply()
                            // Assumes contentID is sent together with theme; a missing or
                            // non-numeric value makes toInt throw here.
                            val id = bundle.get("contentID").toString().toInt()
                            preferences.edit().putInt("IdNotification", id).apply()
                            // Handed on to MainActivity under the keys it opens an info detail from.
                            intent.putExtra("Notification_InfoId", id).putExtra("Notification_Category", theme)
                        }
                    }
                }
            }
        }

        // One editor gathers these changes and applies them once. The stored token and its date
        // are removed unconditionally, before getToken runs below.
        preferences.edit().let { editor ->

            if (preferences.getInt("VERSION_CODE", 1) != Utils.getVersionCode(this)) {
                editor.putBoolean("FIRST_TIME", true)
            }
            editor.remove("MY_TOKEN")
            editor.remove("MY_TOKEN_DATE")

            editor.putInt("VERSION_CODE", Utils.getVersionCode(this))
        }.apply()

        firstTime = preferences.getBoolean("FIRST_TIME", true)

        //Obtain a new token
        App.getInstance().backOffice.getToken(object : Listener<Any> {
            // Runs whatever the result is. While the activity isn't finishing, it asks Firebase
            // for the messaging token, stores it as NotificationCode and posts it to the back
            // office. performUpdates repeats the same steps.
            override fun onResponse(result: Any?) {
                if (!this@LoadingScreen.isFinishing) {
                    val firebaseMessaging = FirebaseMessaging.getInstance()

                    // Passing the activity scopes the success listener to it, so the callback is
                    // dropped once the activity stops.
                    firebaseMessaging.token
                            .addOnSuccessListener(this@LoadingScreen, OnSuccessListener { newToken ->
                                if (newToken != null) {
                                    App.getInstance().preferences
                                            .edit().putString("NotificationCode", newToken)
                                            .apply()
                                    App.getInstance().backOffice.postNotificationToken(newToken)
                                }
                            })
                }
            }
        })

        // On a first run the language is normalized and applied to this activity's resources
        // before the layout is inflated.
        if (firstTime) {
            checkLanguageSettings()
            this.setLocale(this@LoadingScreen, App.getInstance().preferences.getString("Language", "pt"))
        }

        printKeyHash(this@LoadingScreen)
        setContentView(R.layout.splashscreen)

        // After a language switch, the Last* markers are removed for every theme. commit writes
        // each removal synchronously, before the requests below are started.
        if (changingLanguage) {
            for (theme in BuildConfig.THEMES_ARRAY_NOT_PARSED) {
                preferences.edit().remove("LastCalendarUpdate").commit()
                preferences.edit().remove("LastTagUpdate").commit()
                preferences.edit().remove("LastInfoSubcategory$theme").commit()
                preferences.edit().remove("LastHighlights").commit()
                preferences.edit().remove("LastPointsUpdate$theme").commit()
                preferences.edit().remove("LastPointsUpdate").commit()
                preferences.edit().remove("LastPublicityUpdate$theme").commit()
                preferences.edit().remove("LastInfo$theme").commit()
                preferences.edit().remove("LastCalendarUpdate").commit()
            }
        }

        // Offline, the retry dialog is shown. A returning user with no language change starts the
        // requests at once, with the update check. Otherwise the user must first confirm the
        // download.
        thread {
            if (!isConnectedToInternet()) {
                runOnUiThread {
                    showFirstTimeDialog(getString(R.string.first_time_app))
                }
            } else {
                if (!firstTime && !changingLanguage) {
                    runOnUiThread {
                        performBackOfficeRequests(true)
                    }
                } else {
                    runOnUiThread {
                        showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
                    }
                }
            }
        }
    }

    /**
     * Wraps the base context with the saved language, default "pt", so this activity's resources
     * resolve in that language from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.getInstance().preferences.getString("Language", "pt"))))
    }

    public override fun onResume() {
        super.onResume()
        // Back from the link that a full-screen banner's tap opened, the main screen starts.
        if (bannerClick) startMainActivity()
    }

    /**
     * Falls back to the device language when none is saved, and keeps only "pt", "en" or "es"; any
     * other value, for example "fr", becomes "en". On a first run it also stores the unmapped
     * language as LanguageOriginal and records the screen size.
     */
    private fun checkLanguageSettings() {

        var language = preferences.getString("Language", Locale.getDefault().language)

        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", language).apply()
            getScreenMetrics()
        }

        if (language != "pt" && language != "en" && language != "es") {
            language = "en"
        }

        preferences.edit().putString("Language", language).apply()
    }

    /**
     * Stores the default display's height and width in pixels in preferences.
     */
    private fun getScreenMetrics() {
        val displayMetrics = DisplayMetrics()
        this@LoadingScreen.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    /**
     * Shows the progress label and builds the listener shared by all counted requests. It then
     * fetches a token, whose result decides whether an update dialog comes before performUpdates.
     * showUpdate is false when the user has already chosen to continue past a normal update, so
     * that dialog is not shown twice.
     */
    fun performBackOfficeRequests(showUpdate: Boolean) {
        val themes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        // Counts the requests that take the listener: tags, publicity, calendar, interest points
        // and params item (5), plus subcategories and infos for each theme. For example, 3 themes
        // give 5 + 6 = 11.
        val maxServices = themes.size * 2 + 5
        //Debugging
        Log.d("Loading", "Num of services needed: $maxServices")

        findViewById<View>(R.id.downloading_progress).visibility = View.VISIBLE
        val listener = object : Listener<Any> {
            // Once success is false, later responses are ignored, so the count stops at the first
            // failure.
            override fun onResponse(result: Any?) {
                if (success.get()) {
                    if (result == null) {
                        // Each successful response (null result) adds one step toward maxServices;
                        // with 3 themes maxServices is 11, so the first response shows 1/11*100 =
                        // 9% and the value is capped at 100.
                        val received = receivedResponses.incrementAndGet()
                        var progress = (received.toFloat() / maxServices.toFloat() * 100).toInt()

                        if (progress > 100) {
                            progress = 100
                        }
                        runOnUiThread {
                            val downloadedLabel = findViewById<TextView>(R.id.downloading_progress)
                            downloadedLabel.text = "$progress%"
                        }
                        if (received == maxServices) {
                            checkPublicity()
                        }
                    } else {
                        // contains only tests that the key exists, and startMainActivity removes
                        // it. A failure on a first run or during a language change shows the retry
                        // dialog. Otherwise the flow continues to checkPublicity with what has
                        // been received so far.
                        if (firstTime || preferences.contains("ChangingLanguage")) {
                            success.set(false)
                            runOnUiThread {
                                if (!isFinishing)
                                    showErrorLoadingDialog()
                            }
                        } else {
                            success.set(false)
                            checkPublicity()
                        }
                    }
                    //Debugging
                    Log.d("Loading", "Num of services received: " + receivedResponses.get())
                }
            }
        }

        App.getInstance().backOffice.getToken(object : Listener<Any> {
            override fun onResponse(result: Any?) {
                if (!this@LoadingScreen.isFinishing) {

                    // An Int result is taken as the update priority and cached. Any other result
                    // falls back to the cached value, or to UPDATE_DISABLED if none is cached.
                    var updateVal = UPDATE_DISABLED
                    if (result is Int) {
                        updateVal = result
                        preferences.edit().putInt("UPDATE_PRIORITY", updateVal).apply()
                    } else {
                        updateVal = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                    }
                    if (updateVal != UPDATE_DISABLED && showUpdate) {
                        // showUpdateDialog returns true when it has shown a dialog. The requests
                        // then wait for the user's choice, which either reruns this method or
                        // finishes the activity.
                        val willUpdate = showUpdateDialog(updateVal)
                        if (!willUpdate) {
                            performUpdates(themes, listener)
                        }
                    } else {
                        if (minimumServices) {
                            performUpdates(themes, listener)
                        } else {
                            performUpdates(themes, listener)
                        }
                    }
                }
            }
        })
    }

    /**
     * This functions makes all the calls to get the data from the back office.
     */
    fun performUpdates(themes: Array<String>, listener: Listener<Any>) {


        // Only calls given the listener count toward maxServices. getStoreLink, getFilesByCategory
        // and getUserLikes run without it and never move the progress.
        App.getInstance().backOffice.getTags(listener, 0, 100)
        App.getInstance().backOffice.getPublicity(listener, 0, 100)
        for (theme in themes) {
            App.getInstance().backOffice.getSubcategories(listener, theme, 0, 100)
            App.getInstance().backOffice.getInfos(listener, theme, 0, 100)
        }

        App.getInstance().backOffice.getCalendar(listener, 0, 100)

        App.getInstance().backOffice.getInterestPoints(listener, 0, 100)

        App.getInstance().backOffice.getParamsItem(listener)

        App.getInstance().backOffice.getStoreLink()

        App.getInstance().backOffice.getFilesByCategory("Images 360")

        // Repeats the token refresh from onCreate on every update run, storing and posting any
        // non-null token.
        if (FirebaseMessaging.getInstance() != null) {
            FirebaseMessaging.getInstance().token
                    .addOnSuccessListener(this@LoadingScreen, OnSuccessListener { newToken ->
                        if (newToken != null) {
                            Log.d("NOTIFICATIONS", newToken)
                            App.getInstance().preferences.edit().putString("NotificationCode", newToken)
                                    .apply()
                            App.getInstance().backOffice.postNotificationToken(newToken)
                        }

                    })
        }

        // On a first run, LastHighlights is seeded from LastInfoNoticias, using a fixed fallback
        // value when that key is unset.
        if (firstTime) {
            preferences.edit()
                    .putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z"))
                    .apply()
        }

        // -1 marks that no user is stored, so likes are fetched only for a known id.
        val userId = preferences.getInt("UserId", -1)
        if (userId != -1) {
            App.getInstance().backOffice.getUserLikes(userId)
        }
    }

    /**
     * May be called from a response thread. With minimumServices or for a returning user, it goes
     * to the banners. On a full first run, it prefetches the images first, and downloadAllImages
     * then picks the banner the same way.
     */
    fun checkPublicity() {
        if (minimumServices || !firstTime) {

            val list = App.getInstance().database.queryForActivePublicityWithType(false, -1)

            //Verify how many interstitial banners we have to show before continuing
            if (list.isEmpty()) {
                startMainActivity()
            } else {
                // INTER_ORDER rotates through the banners across launches and wraps to 0 once it
                // reaches the list size. For example, with 3 banners a stored 3 becomes 0.
                // showFullScreenBanner then advances it by one.
                if (preferences.getInt("INTER_ORDER", 0) >= list.size) {
                    preferences.edit().putInt("INTER_ORDER", 0).apply()
                }

                if (list.size > 0) {
                    val item = list[preferences.getInt("INTER_ORDER", 0)]
                    runOnUiThread {
                        showFullScreenBanner(item)
                    }
                }
            }
        } else {
            downloadAllImages()
        }
    }

    /**
     * Always posts to the UI thread, so callers on worker threads can use it. A pending
     * notification URL suppresses the main screen once and clears the flag. Otherwise it removes
     * ChangingLanguage, so the next launch isn't treated as a language change.
     */
    fun startMainActivity() {
        runOnUiThread {
            if (!fromNotificationUrl) {
                preferences.edit().remove("ChangingLanguage").apply()
                val main = Intent(this@LoadingScreen, MainActivity::class.java)
                // Notification extras such as theme and contentID are passed on to MainActivity.
                if (intent != null && intent.extras != null) {
                    main.putExtras(this@LoadingScreen.intent.extras!!)
                }

                // The notification extras go along with the intent. Finishing removes this screen
                // from the back stack.
                startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
                finish()
            } else {
                fromNotificationUrl = false
            }
        }
    }

    /**
     * Retry resets success and the response count, then restarts from the connectivity dialog.
     * Exit finishes the activity. The dialog can't be cancelled, so one of the two buttons must be
     * chosen.
     */
    fun showErrorLoadingDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {


                DialogInterface.BUTTON_POSITIVE -> {
                    success.set(true)
                    receivedResponses.set(0)
                    showFirstTimeDialog(getString(R.string.first_time_app))
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    this@LoadingScreen.finish()
                }
            }
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(this@LoadingScreen)
        builder.setMessage(getString(R.string.failed_to_download))
                .setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setPositiveButton(getString(R.string.try_again), dialogClickListener)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Returns false without showing anything only for UPDATE_DISABLED. Any other value shows a
     * dialog and returns true. UPDATE_NORMAL allows continuing, which reruns
     * performBackOfficeRequests with showUpdate false. Every other priority offers only the store
     * or exit.
     */
    private fun showUpdateDialog(updateValPriority: Int): Boolean {
        if (updateValPriority == UPDATE_DISABLED) {
            return false
        } else {
            val builder = AlertDialog.Builder(this@LoadingScreen)
            builder.setTitle(getString(R.string.updates_dialog))
                    .setPositiveButton(getString(R.string.update)) { dialog, which ->
                        Utils.goToGoogleStore(this@LoadingScreen)
                        // After opening the store, the activity finishes, so no requests are made.
                        this@LoadingScreen.finish()
                    }

            if (updateValPriority == UPDATE_NORMAL) {
                builder.setMessage(getString(R.string.updates_normal))
                builder.setNegativeButton(getString(R.string.continue_string)) { dialog, which ->
                    this@LoadingScreen.performBackOfficeRequests(false)
                }
            } else {
                builder.setMessage(getString(R.string.updates_forced))
                builder.setNegativeButton(getString(R.string.exit)) { dialog, which ->
                    this@LoadingScreen.finish()
                }
            }

            builder.setCancelable(false)
                    .create()
                    .show()

            return true
        }
    }

    /**
     * The positive button checks connectivity again on a worker thread. It then either moves on to
     * the download confirmation or shows this dialog again. The negative button leads to the error
     * dialog, whose exit button ends the activity.
     */
    fun showFirstTimeDialog(message: String) {

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    //Verificar se ha net
                    thread {
                        if (isConnectedToInternet()) {
                            runOnUiThread {
                                showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
                            }
                        } else {
                            runOnUiThread {
                                showFirstTimeDialog(getString(R.string.first_time_app))
                            }
                        }
                    }

                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    showErrorLoadingDialog()
                }
            }
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(this@LoadingScreen)
        builder.setMessage(message)
                .setNegativeButton(getString(R.string.nao), dialogClickListener)
                .setPositiveButton(getString(R.string.sim), dialogClickListener)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Both buttons start the requests with the update check. The negative one first sets
     * minimumServices, which later makes checkPublicity skip the image prefetch.
     */
    fun showDialogBeforeContinuing(message: String) {

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    performBackOfficeRequests(true)
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    minimumServices = true
                    performBackOfficeRequests(true)
                }
            }
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(this@LoadingScreen)
        builder.setMessage(message)
                .setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setPositiveButton(getString(R.string.continue_string), dialogClickListener)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Shows the given publicity as a full screen banner and counts its prints and clicks
     */
    fun showFullScreenBanner(item: Publicity) {

        // Uses the app theme with no title, and neither back nor outside touches cancel it. So
        // only the close icon, the auto-close timer or a tap on the banner leaves it.
        val dialog = Dialog(this@LoadingScreen, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Skipped when the activity is finishing, but the print and the rotation index below are
        // still counted.
        if (!isFinishing) {
            dialog.show()
        }

        val fullScreenBanner = dialog.findViewById<View>(R.id.fullScreenBanner) as ImageButton
        val closeImageView = dialog.findViewById<View>(R.id.closeFullScreenBanner) as ImageView

        Utils.fillPublicity(this, fullScreenBanner, item, false)

        // A print is counted each time the banner is built. The rotation index then moves on, so
        // the next launch shows the next banner.
        item.numberOfPrints = item.numberOfPrints + 1
        App.getInstance().database.publicityDao.createOrUpdate(item)

        preferences.edit().putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()

        // A tap counts a click and opens the link when Utils.canOpenLink allows it. bannerClick
        // makes onResume start the main screen once the user returns. Any exception starts the
        // main screen at once.
        fullScreenBanner.setOnClickListener {
            try {

                item.numberOfClicks = item.numberOfClicks + 1
                App.getInstance().database.publicityDao.createOrUpdate(item)
                if (Utils.canOpenLink(item.url)) {
                    dialog.dismiss()
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(item.url)
                    this@LoadingScreen.startActivity(i)
                }

                bannerClick = true
            } catch (e: Exception) {
                e.printStackTrace()
                this@LoadingScreen.startMainActivity()
            }
        }

        if (item.isAutoClose) {
            // With auto-close, the close icon is hidden, and the timer is the only way out besides
            // tapping the banner.
            closeImageView.visibility = View.GONE
            val handler = Handler()
            // autoCloseTime is in seconds; 5 gives a delay of 5000 ms, after which the main
            // screen starts.
            handler.postDelayed({
                if (dialog.isShowing)
                    dialog.dismiss()
                this@LoadingScreen.startMainActivity()
            }, item.autoCloseTime * 1000L)
        } else {
            // Without auto-close, the close icon dismisses the dialog and starts the main screen.
            closeImageView.visibility = View.VISIBLE
            closeImageView.setOnClickListener {
                if (dialog.isShowing)
                    dialog.dismiss()
                this@LoadingScreen.startMainActivity()
            }
        }
    }

    /**
     * Left empty without calling super, so the back button does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Logs the package name and, for each signing certificate, its SHA digest encoded in Base64.
     * Any failure is only logged, and start-up carries on.
     */
    fun printKeyHash(context: Activity) {
        try {
            val info = context.packageManager.getPackageInfo(context.applicationContext.packageName, PackageManager.GET_SIGNATURES)

            Log.e("Package Name=", context.applicationContext.packageName)

            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT), Charsets.UTF_8)
                Log.e("Key Hash=", hashKey)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Called from checkPublicity, which can run on a response thread. The loading dialog is
     * therefore created on the UI thread while this thread waits. Showing the dialog triggers a
     * background task that downloads every stored image through Glide and keeps a done/total label
     * up to date. After waiting for all downloads, the task dismisses the dialog and moves on to
     * the banners.
     */
    private fun downloadAllImages() {

        val layout = layoutInflater.inflate(R.layout.loading_view, null)

        val builder = AlertDialog.Builder(this@LoadingScreen)

        val labelLoading = layout.findViewById<TextView>(R.id.loading_label)
        labelLoading.text = resources.getString(R.string.carregar_images)

        val percentageLoading = layout.findViewById<TextView>(R.id.loading_percentage)
        percentageLoading.visibility = View.VISIBLE

        val builderLoading = builder.setView(layout).setCancelable(false)

        // The dialog has to be created on the UI thread
        var alert: AlertDialog? = null
        // Released once the dialog exists, so that alert is set before setOnShowListener is called
        // on it.
        val latch = CountDownLatch(1)
        runOnUiThread {
            alert = builderLoading.create()
            latch.countDown()
        }
        latch.await()

        alert!!.setOnShowListener(DialogInterface.OnShowListener {
            Needle.onBackgroundThread().execute {

                var images = App.getInstance().database.imageDao.queryForAll()
                // Counts one per image. Each Glide callback, failed or ready, counts down, so
                // await returns once every download has ended either way. With no images the count
                // is 0, and await returns at once.
                countDownLatch = CountDownLatch(images.size)
                // Label of finished over total. With 5 images it starts at "0/5", and after two
                // callbacks it shows "2/5".
                var perc = (images.size - countDownLatch.count).toString() + "/" + images.size
                runOnUiThread {
                    percentageLoading.text = perc
                }
                for (image in images) {
                    Glide.with(this@LoadingScreen).downloadOnly()
                            .load(image.sourceLink)
                            .addListener(object : RequestListener<File> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>, isFirstResource: Boolean): Boolean {
                                    countDownLatch.countDown()
                                    perc = (images.size - countDownLatch.count).toString() + "/" + images.size
                                    runOnUiThread {
                                        percentageLoading.text = perc
                                    }
                                    // Returning true marks the failure as handled, so Glide
                                    // doesn't pass it on to the target. The ready callback returns
                                    // false, which lets the target receive the file.
                                    return true
                                }

                                override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    countDownLatch.countDown()
                                    perc = (images.size - countDownLatch.count).toString() + "/" + images.size
                                    runOnUiThread {
                                        percentageLoading.text = perc
                                    }
                                    return false
                                }
                            }).submit()
                }
                // Blocks this background task until every image callback has arrived.
                countDownLatch.await()
                runOnUiThread {
                    alert?.dismiss()
                }
                val list = App.getInstance().database.queryForActivePublicityWithType(false, -1)

                //Verify how many interstitial banners we have to show before continuing
                if (list.isEmpty()) {
                    // A pending notification URL is checked here as well, before the main screen
                    // is started.
                    if (!fromNotificationUrl) {
                        startMainActivity()
                    }
                } else {
                    if (preferences.getInt("INTER_ORDER", 0) >= list.size) {
                        preferences.edit().putInt("INTER_ORDER", 0).apply()
                    }

                    // Same rotation as in checkPublicity. The index was just wrapped, so it is
                    // within the list.
                    val item = list[preferences.getInt("INTER_ORDER", 0)]
                    runOnUiThread {
                        showFullScreenBanner(item)
                    }
                }
            }
        })


        // Shown on the UI thread. The show listener set above then starts the downloads.
        runOnUiThread {
            alert?.show()
        }

    }

    /**
     * Sets the JVM default locale and updates this activity's resource configuration. getString
     * calls made afterwards then return text in the chosen language.
     */
    fun setLocale(activity: Activity, languageCode: String?) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources = activity.resources
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

}
