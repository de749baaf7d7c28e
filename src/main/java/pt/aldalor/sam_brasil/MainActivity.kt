/*
 * Hosts the app's screens as fragments in one container and routes notification and AR launch
 * intents to detail screens. It also drives the banner strip under that container, which shows
 * either rotating local publicity from the database or, when the build enables it, an AdMob view.
 * The bottom bar, performTransaction and the back handling decide which fragment is on top, and
 * each of them then calls showBanners or stopBanners to match that fragment. The rotation position
 * lives in the "ID_LISTA" and "WEIGHT_CONTROL" preferences, so it survives timer restarts. onStart
 * and onStop pair showBanners with stopBanners across the activity's visible lifetime.
 */
package pt.aldalor.sam_brasil

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.sam_brasil._libraries.ContextWrapper
import pt.aldalor.sam_brasil._libraries.augmented_reality.ARActivity
import pt.aldalor.sam_brasil.calendar.CalendarMain
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.sam_brasil.main_menu.ARTIGOS_THEME
import pt.aldalor.sam_brasil.main_menu.MainMenu
import pt.aldalor.sam_brasil.main_menu.More
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.NEWS_THEME
import pt.aldalor.sam_brasil.map.MapDetailFragment
import pt.aldalor.sam_brasil.map.Maps
import pt.aldalor.sam_brasil.photos.selfie.PhotoGallery
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.social_feed.SocialFeed
import pt.aldalor.sam_brasil.user_profile.UserProfile

/**
 * The suppression covers deprecated platform and ads calls used below, such as the no-argument
 * Handler constructor and onBackPressed.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    private val TIME_INTERVAL = 2000 // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press that showed the exit hint; it is zero until then, so the first
     * press on an empty stack never exits.
     */
    private var mBackPressed: Long = 0
    private lateinit var preferences: SharedPreferences
    /**
     * Timer that rotates local banners every 5 seconds; null means none is running, and
     * showBanners only schedules a new one while it is null, so this field holds at most one.
     */
    private var timerProgressBarPub: Timer? = null
    /**
     * AdMob view, created only on the fallback path of showBanners and destroyed there once local
     * publicity takes the banner area again.
     */
    private var mAdView: AdView? = null

    /**
     * Wraps the base context in the locale from the stored "Language" preference, defaulting to
     * "pt", so resources load in that language; this runs before onCreate, so it reads
     * App.instance rather than the preferences field, which is not set yet.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // MenuXadrez is put in with replace and no back stack entry, so it is the root: with zero
        // entries, back goes to the double-press exit.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, MenuXadrez()).commitAllowingStateLoss()
        preferences = App.instance.preferences

        // The bar under the content: the root menu (with nothing stacked above it), the home, the calendar and More.
        findViewById<View>(R.id.tab_menu).setOnClickListener {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(R.id.main_container, MenuXadrez()).commitAllowingStateLoss()
            stopBanners()
        }
        findViewById<View>(R.id.tab_home).setOnClickListener { performTransaction(MainMenu()) }
        findViewById<View>(R.id.tab_calendar).setOnClickListener { goToCalendar() }
        findViewById<View>(R.id.tab_more).setOnClickListener { performTransaction(More()) }

        // Only the launching intent is routed here; intents delivered later arrive through
        // onNewIntent.
        startDetailViewWithIntent(intent)

        // Não é a primeira vez que corres //
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()
    }

    override fun onResume() {
        super.onResume()

        // Only MainMenu and WebviewSimple get these lifecycle calls forwarded by hand; any other
        // fragment on top is left alone.
        when (val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> currentFragment.onResume()
            is WebviewSimple -> currentFragment.onResume()
        }
    }

    override fun onPause() {
        // The forwarded pause runs before super.onPause, mirroring onResume, where the forwarding
        // comes after super.
        val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)
        when (currentFragment) {
            is MainMenu -> currentFragment.onPause()
            is WebviewSimple -> currentFragment.onPause()
        }
        super.onPause()
    }

    private fun startDetailViewWithIntent(intent: Intent) {
        val cat: String? = intent.getStringExtra("Notification_Category")
        val notificationInfoId: Int = intent.getIntExtra("Notification_InfoId", -1)
        val notificationCalendarId: Int = intent.getIntExtra("Notification_CalendarId", -1)
        val locationPoint: Int = intent.getIntExtra("AR_InfoId", -1)
        val notificationId: Int = intent.getIntExtra("Notification_notificationID", -1)

        // A tapped notification is reported as read.
        if (notificationId != -1) App.instance.backOffice.postNotificationReadReport(intArrayOf(notificationId))
        // -1 means the extra was absent. A notified item not stored locally is fetched by
        // checkIfNotifIDExistsInBD; an AR point must be in the database. Checks run in order:
        // info, then calendar, then AR point.
        if (notificationInfoId != -1) {
            // The notification category becomes the detail title, or the generic notifications
            // string when the extra is absent.
            val title: String = cat ?: getString(R.string.notifications)
            Utils.checkIfNotifIDExistsInBD(this, "id", notificationInfoId, title)
        } else if (notificationCalendarId != -1) {
            Utils.checkIfNotifIDExistsInBD(this, "id", notificationCalendarId, null)
        } else if (locationPoint != -1 && App.instance.database.interestPointsDao.queryForId(locationPoint) != null) {
            // The map detail gets the map title as "theme" and the point id as "id", and it is
            // stacked through performTransaction so back returns to the previous screen.
            val args = Bundle()
            val detailFrag = MapDetailFragment()
            args.putString("theme", getString(R.string.map))
            args.putInt("id", locationPoint)
            detailFrag.arguments = args
            performTransaction(detailFrag)
        }
    }

    /**
     * Opens the list pager with NEWS_THEME under "INFO_THEME", the same key that
     * performTransaction and onStart read to find the articles theme.
     */
    fun goToNews() {
        val args = Bundle()
        args.putString("INFO_THEME", NEWS_THEME)
        val viewPagerWithList = ViewPagerWithList()
        viewPagerWithList.arguments = args
        performTransaction(viewPagerWithList)
    }

    /**
     * Uses replace without adding a back stack entry, unlike performTransaction.
     */
    fun goToCalendar() {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, CalendarMain()).commitAllowingStateLoss()
    }

    fun startNewIntent(classe: Class<*>) {
        startActivity(Intent(this, classe))
    }

    /**
     * When the running activity receives a new intent, that intent goes through the same routing
     * as at launch.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startDetailViewWithIntent(intent)
    }

    /**
     * Cases are checked in order: a live AR screen, then profile editing, then one stacked entry,
     * then an empty stack, then a deeper stack.
     */
    public override fun onBackPressed() {
        // While an AR screen exists, back brings it forward with REORDER_TO_FRONT instead of
        // creating a new one, and the top fragment is popped 500 ms later.
        if (ARActivity.getInstance() != null) {
            val handler = Handler()
            handler.postDelayed({ supportFragmentManager.popBackStackImmediate() }, 500)

            val i = Intent(this, ARActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(i)
        } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
            val mainFrag: UserProfile = supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile
            mainFrag.goBack()
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            supportFragmentManager.popBackStackImmediate()
            val fragment = supportFragmentManager.findFragmentById(R.id.main_container)
            when (fragment) {
                is More -> fragment.onResume()
                is MenuXadrez -> fragment.onResume()
                is DetailFragment -> fragment.onResume()
            }
            stopBanners()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                mBackPressed = System.currentTimeMillis()
            }
        } else {
            // For deeper stacks the default pop runs first; then the revealed fragment is
            // refreshed and the banner strip follows Utils.isFragmentWithBanner for it.
            super.onBackPressed()
            val frag: Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)
            (frag as? DetailFragment)?.onResume()
            (frag as? TakeAPhoto)?.onResume()
            (frag as? MainMenu)?.addTopFiveFragments()
            (frag as? More)?.onResume()
            (frag as? SocialFeed)?.onResume()
            (frag as? MenuXadrez)?.onResume()

            if (!Utils.isFragmentWithBanner(frag!!)) {
                stopBanners()
            } else {
                showBanners()
            }
        }
    }

    /**
     * Fragments are added on top of the current one, not replacing it, and each push adds a back
     * stack entry. TakeAPhoto and UserProfile also name their entry after their tag, so
     * startUserProfileFrag can pop by that name. The transaction is built and committed on a new
     * thread, and the banner decision is then posted to the UI thread.
     */
    fun performTransaction(frag: Fragment) {
        Thread(Runnable {
            val fragmentTransaction = supportFragmentManager.beginTransaction()

            when (frag) {
                is TakeAPhoto -> {
                    fragmentTransaction.add(R.id.main_container, frag, "TakeAPhoto").addToBackStack("TakeAPhoto")
                }
                is PhotoGallery -> {
                    fragmentTransaction.add(R.id.main_container, frag, "PhotoGallery").addToBackStack(null)
                }
                is UserProfile -> {
                    fragmentTransaction.add(R.id.main_container, frag, "UserProfile").addToBackStack("UserProfile")
                }
                else -> {
                    fragmentTransaction.add(R.id.main_container, frag).addToBackStack(null)
                }
            }
            fragmentTransaction.commitAllowingStateLoss()

            this@MainActivity.runOnUiThread {

                // More, Maps and MainMenu never show banners. A ViewPagerWithListTabLayout with
                // ARTIGOS_THEME stops them as well. Otherwise Utils.isFragmentWithBanner decides;
                // when it says no, only the layout is hidden and any running timer is left as it
                // is.
                if (frag is More || frag is Maps) {
                    stopBanners()
                } else if (frag is MainMenu) {
                    stopBanners()
                } else if (frag is ViewPagerWithListTabLayout) {
                    val bundle = frag.arguments
                    if (bundle != null) {
                        val theme = bundle.getString("INFO_THEME", "")
                        if (theme == ARTIGOS_THEME) {
                            stopBanners()
                            return@runOnUiThread
                        }
                    }
                    if (Utils.isFragmentWithBanner(frag)) {
                        showBanners()
                    } else {
                        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                    }
                } else if (Utils.isFragmentWithBanner(frag)) {
                    showBanners()
                } else {
                    findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                }
            }
        }).start()
    }

    /**
     * Pops everything down to and including the "UserProfile" entry before pushing a new profile,
     * so the stack holds at most one profile entry. When no such entry exists, the pop changes
     * nothing.
     */
    fun startUserProfileFrag() {
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }

    /**
     * After forwarding destroy, the "MY_TOKEN" and "MY_TOKEN_DATE" preferences are removed, so
     * they are gone once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        when (val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> currentFragment.onDestroy()
            is WebviewSimple -> currentFragment.onDestroy()
        }

        val edit = App.instance.preferences.edit()
        edit.remove("MY_TOKEN")
        edit.remove("MY_TOKEN_DATE")
        edit.apply()
    }

    override fun onStart() {
        super.onStart()

        // Banners come back only when something is stacked above the root and that fragment
        // supports them.
        if (supportFragmentManager.backStackEntryCount >= 1) {
            val frag: Fragment = supportFragmentManager.findFragmentById(R.id.main_container)!!
            // As in performTransaction, a screen with the articles theme never shows banners.
            if (Utils.isFragmentWithBanner(frag) && !(frag is ViewPagerWithListTabLayout && frag.arguments?.getString("INFO_THEME", "") == ARTIGOS_THEME)) {
                showBanners()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Always stops the timer and hides the strip, so the rotation does not run while the
        // activity is not visible.
        stopBanners()
    }

    /**
     *
     * Método responsável por mostrar os banners !
     *
     */
    internal fun showBanners() {
        // Only SQLException is caught here, which covers the publicity query and the DAO writes
        // made directly in this block.
        try {
            val dao = App.instance.database
            val minInfoList: List<Publicity> = dao.queryForActivePublicityWithType(true, -1L)
            val bannerView: ImageButton = findViewById(R.id.mainActivityBanner)

            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")

            // Caso os numeros de publicidades a mostrar sejam menos que o controlo ID_LISTA.
            if (preferences.getInt("ID_LISTA", 0) >= minInfoList.size) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }

            // Local banners start only when publicity exists and the strip is hidden, so a call
            // while it is visible changes nothing. Any AdView is removed from its parent and
            // destroyed first.
            if (minInfoList.size != 0 && (findViewById<LinearLayout>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<LinearLayout>(R.id.mainActivityBannerLayout).visibility == View.GONE)) {
                findViewById<LinearLayout>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                if (BuildConfig.HAS_ADMOB) {
                    if (mAdView != null) {
                        val parent: LinearLayout? = mAdView!!.parent as LinearLayout?
                        parent!!.removeView(mAdView)
                        mAdView!!.destroy()
                        mAdView = null
                    }
                }

                findViewById<ImageButton>(R.id.mainActivityBanner).visibility = View.VISIBLE
                // The first tick runs at once, and later ones run every 5000 ms; each tick does
                // its work on the UI thread.
                if (timerProgressBarPub == null) {

                    timerProgressBarPub = Timer()
                    timerProgressBarPub!!.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            this@MainActivity.runOnUiThread(Runnable {
                                if (!this@MainActivity.isFinishing) {

                                    // Weighted rotation: each tick shows the current item, counts
                                    // a print and increments WEIGHT_CONTROL. apply updates the
                                    // in-memory values at once, so the read in the check sees the
                                    // new count. For an item of weight 3, ticks 1 and 2 keep it,
                                    // and tick 3 reaches 3 >= 3, which moves on and resets the
                                    // count.
                                    val minInfoListIterator: Int = preferences.getInt("ID_LISTA", 0)
                                    val item = minInfoList[minInfoListIterator]
                                    Utils.fillPublicity(this@MainActivity, bannerView, item, false)
                                    item.numberOfPrints = item.numberOfPrints + 1
                                    App.instance.database.publicityDao.createOrUpdate(item)

                                    val editor: SharedPreferences.Editor = preferences.edit()
                                    editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0) + 1)
                                    editor.apply()

                                    if (item.weight <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= item.weight) {
                                        // After the last item the index wraps back to 0.
                                        if (minInfoListIterator + 1 < minInfoList.size) {
                                            val editorElse: SharedPreferences.Editor = preferences.edit()
                                            editorElse.putInt("ID_LISTA", minInfoListIterator + 1)
                                            editorElse.putInt("WEIGHT_CONTROL", 0)
                                            editorElse.apply()
                                        } else {
                                            val editorElse: SharedPreferences.Editor = preferences.edit()
                                            editorElse.putInt("ID_LISTA", 0)
                                            editorElse.putInt("WEIGHT_CONTROL", 0)
                                            editorElse.apply()
                                        }
                                    }
                                    bannerView.setOnClickListener {
                                        try {
                                            item.numberOfClicks = item.numberOfClicks + 1
                                            App.instance.database.publicityDao.createOrUpdate(item)

                                            if (Utils.canOpenLink(item.url)) {
                                                var url: String = item.url
                                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                    url = "http://$url"
                                                val browserIntent = Intent(Intent.ACTION_VIEW)
                                                browserIntent.data = Uri.parse(url)
                                                this@MainActivity.startActivity(browserIntent)
                                            }
                                        } catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            })
                        }
                    }, 0, 5000L)
                }
            } else if (BuildConfig.HAS_ADMOB) {
                // AdMob fallback, used when the build enables it and the local path was not taken,
                // for example when no publicity is active. The local image is hidden, and the
                // AdView is built and loaded only once. The listener shows the AdView on load and
                // hides it on failure.
                findViewById<LinearLayout>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.mainActivityBanner).visibility = View.GONE
                if (mAdView == null) {
                    mAdView = AdView(this)
                    mAdView!!.adSize = AdSize.SMART_BANNER
                    mAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    val adRequest = AdRequest.Builder()
                    val layout: LinearLayout =
                            findViewById(R.id.mainActivityBannerLayout)
                    layout.addView(mAdView)
                    mAdView!!.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            Log.e("ADS", "onAdClosed")
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            Log.e("ADS", "onAdFailedToLoad errorCode $errorCode")
                            mAdView!!.visibility = View.GONE
                        }

                        override fun onAdLeftApplication() {
                            Log.e("ADS", "onAdLeftApplication")
                        }

                        override fun onAdOpened() {
                            Log.e("ADS", "onAdOpened")
                        }

                        override fun onAdLoaded() {
                            mAdView!!.visibility = View.VISIBLE
                            Log.e("ADS", "onAdLoaded")
                        }
                    }
                    mAdView!!.loadAd(adRequest.build())
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     *
     * Método responsável por parar os banners !
     *
     */
    internal fun stopBanners() {

        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        // The timer is cancelled and cleared, so the next showBanners can schedule a fresh one.
        // The stored index and weight count are kept, so the rotation resumes where it stopped.
        // The AdView is only hidden, not destroyed.
        if (timerProgressBarPub != null) {
            timerProgressBarPub!!.cancel()
            timerProgressBarPub = null
        }
        findViewById<LinearLayout>(R.id.mainActivityBannerLayout).visibility = View.GONE
        if (BuildConfig.HAS_ADMOB) {
            mAdView?.visibility = View.GONE
        }
    }
}
