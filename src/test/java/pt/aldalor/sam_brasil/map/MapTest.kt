/*
 * Walks the location screens under Robolectric: the how-to-get-there pages, the map with its
 * points and tracks, the AR view and the AR game launcher. setUp starts the back office and
 * registers answers for the interest points, the parameters and the ComoChegar texts, and only
 * then builds MainActivity. The helpers open and tap always act on the fragment in main_container,
 * so each test chains taps and waits in the order a user would. The AR test builds ARActivity from
 * the intent MainActivity started and keeps its controller in ar for tearDown.
 */
package pt.aldalor.sam_brasil.map

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.UnityGameLauncher
import pt.aldalor.sam_brasil._libraries.augmented_reality.ARActivity
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import com.unity3d.player.UnityPlayerActivity

@RunWith(RobolectricTestRunner::class)
class MapTest {

    private lateinit var main: MainActivity
    /**
     * Stays null unless a test builds the AR screen; the null-safe calls in tearDown skip it
     * otherwise.
     */
    private var ar: ActivityController<ARActivity>? = null

    /** The interest points, the server parameters and the how-to-get-there texts, as LoadingScreen downloads them. */
    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        val office = App.getInstance().backOffice
        // All three answers are registered before MainActivity is built below, so the screens'
        // requests find them.
        TestSupport.answer { office.getInterestPoints(it, 0, 100) }
        TestSupport.answer { office.getParamsItem(it) }
        TestSupport.answer { office.getInfos(it, "ComoChegar", 0, 100) }
        // setup() runs create, start, resume and visible, so main is already shown when a test
        // begins.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // ARActivity.getInstance() is static: a screen left alive would send a later test's Back to AR.
    @After
    fun tearDown() { ar?.pause()?.stop()?.destroy() }

    /**
     * The reified T lets each call name the screen it waits for without passing a class.
     */
    private inline fun <reified T : Fragment> open(): T = TestSupport.shown(main)

    /** The root menu's Localização tile. */
    private fun location() {
        open<MenuXadrez>().requireView().findViewById<View>(R.id.line1_bt5).performClick()
        open<Localizacao>()
    }

    /**
     * The double-bang fails the test at once if main_container is empty.
     */
    private fun tap(id: Int) = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView().findViewById<View>(id).performClick()

    /** J31: Localização → how to get there → by metro shows the text; the Maps button navigates to the event's coordinates. */
    @Test
    fun howToGetThereShowsTheTextAndStartsNavigation() {
        // Registers an activity in the Maps app's package that answers google.navigation VIEW
        // intents, so the navigation intent resolves to it.
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        shadowOf(main.packageManager).addActivityIfNotPresent(maps)
        shadowOf(main.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation") })
        // On Localizacao, email_bt is the button that leads to ComoChegar.
        location(); tap(R.id.email_bt)
        open<ComoChegar>(); tap(R.id.metro)
        val v = open<ComoChegarDetail>().requireView()
        assertEquals("DE METRÔ", v.findViewById<TextView>(R.id.title_como_chegar).text.toString())
        assertTrue(shadowOf(v.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("Linha azul"))
        v.findViewById<View>(R.id.google_maps).performClick()
        val go = shadowOf(main).nextStartedActivity
        // The destination 41.1496,-8.6110 is the same position the map gives to point 1.
        assertEquals("google.navigation:q=41.1496,-8.6110&mode=r", go.dataString)
        assertEquals("com.google.android.apps.maps", go.`package`)
    }

    /** Without the Maps app the route opens on the web; a mode with no stored text leaves the button inert. */
    @Test
    fun howToGetThereFallsBackToTheWebAndNeedsItsText() {
        // This test registers no maps activity, so the navigation intent resolves to nothing.
        location(); tap(R.id.email_bt)
        open<ComoChegar>(); tap(R.id.autocarro)
        open<ComoChegarDetail>(); tap(R.id.google_maps)
        // autocarro has no stored text, so the button starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        // Back returns to ComoChegar, so the metro button can be tapped.
        main.onBackPressed()
        tap(R.id.metro)
        open<ComoChegarDetail>(); tap(R.id.google_maps)
        // daddr carries the same coordinates as the navigation intent.
        assertEquals("http://maps.google.com/maps?daddr=41.1496,-8.6110&dirflg=r", shadowOf(main).nextStartedActivity.dataString)
    }

    /** J32: the map holds a marker per stored point and the eleven GPX tracks; a marker opens the point's detail. */
    @Test
    fun mapHoldsThePointsAndTracksAndOpensAPointDetail() {
        // On Localizacao, call_bt opens the map.
        location(); tap(R.id.call_bt)
        val map = open<Maps>()
        // markers is keyed by point id, one entry per stored point.
        assertEquals(listOf(1, 2), map.markers.keys.toList())
        assertEquals(LatLng(41.1496, -8.6110), map.markers[1]!!.position)
        // The tracks fill in after the map opens, so the test waits for all eleven before reading
        // them.
        TestSupport.idleUntil { map.tracks.size == 11 }
        // Checking the first point of track 4 pins down the order in which the tracks are read.
        assertEquals(LatLng(41.1856, -8.583), map.tracks[4][0])
        // The camera box is that of the day's stage during the event days, of all the stages read otherwise.
        assertTrue(map.tracks.any { track -> track.all { map.bounds!!.contains(it) } })

        // openPoint takes the point id, the same key that markers uses.
        map.openPoint(1)
        val detail = open<MapDetailFragment>().requireView()
        assertEquals("Recinto norte", detail.findViewById<TextView>(R.id.locality).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.date_parent).visibility)
    }

    /** J33: AR (after the permission grant) lists the points within 5 km, nearest first, in view of the heading; a tap opens the point and Back returns to AR. */
    @Test
    fun arListsNearbyPointsAndATapOpensItsDetail() {
        // The rotation-vector sensor is added before AR opens, so the screen has one to listen to.
        val sensors = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        location(); tap(R.id.ar_button)
        val ask = shadowOf(main).lastRequestedPermission
        // The request shows up as a started activity, while lastRequestedPermission keeps the code
        // and names used in the answer below.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // An array of zeros means every permission was granted, which matches the grants just
        // made.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        // MainActivity starts AR after the grant, and building AR from that intent gives the
        // screen the same extras.
        ar = Robolectric.buildActivity(ARActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val screen = ar!!.get()

        // Simulated elapsed time, in seconds, stamped on each fix.
        var seconds = 0L
        fun fix(lat: Double) {
            seconds += 2  // the screen asks for one fix a second at most
            shadowOf(screen.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -8.6110; elapsedRealtimeNanos = seconds * 1000000000 })
            // Waits until the screen has taken this fix, so the point list below reflects it.
            TestSupport.idleUntil { screen.location!!.latitude == lat }
        }
        // Sends a rotation vector to every listener registered on the sensor manager.
        fun heading(vararg v: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(v).setTimestamp(1).build())
        fix(41.1400)
        // At 41.1400 the food court, id 2, is nearer than point 1, so it is listed first.
        assertEquals(listOf(2, 1), screen.points.map { it.id })
        // Point 1 lies on the same longitude at 41.1496, which is 0.0096 degrees or about 1066 m
        // north of the fix.
        assertEquals(1066, screen.points[1].getDistance(screen.location))
        // s = √0.5 ≈ 0.7071, the size of each vector component for a 90-degree turn.
        val s = Math.sqrt(0.5).toFloat()
        val labels = screen.findViewById<android.view.ViewGroup>(R.id.ar_overlay)
        heading(0f, -s, -s)     // upright, facing south: both points behind
        // The azimuth is compared by its absolute value, since facing south can read as either 180
        // or -180.
        assertEquals(180f, Math.abs(screen.azimuth), 0.5f)
        assertEquals(listOf(View.GONE, View.GONE), (0..1).map { labels.getChildAt(it).visibility })
        heading(s, 0f, 0f)      // facing north: both ahead
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), (0..1).map { labels.getChildAt(it).visibility })
        fix(41.1935)            // 4.9 km from the stage, 5.1 km from the food court
        // Only points within 5 km are kept, so the food court at 5.1 km drops out.
        assertEquals(listOf(1), screen.points.map { it.id })

        // Child 0 is now the only listed point, the one with id 1.
        labels.getChildAt(0).performClick()
        val tapped = shadowOf(screen).nextStartedActivity
        assertEquals(1, tapped.getIntExtra("AR_InfoId", -1))
        // singleTop, not singleTask: the tap must leave AR alive beneath MainActivity for Back.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.packageManager.getActivityInfo(tapped.component!!, 0).launchMode)
        // onNewIntent is called by hand to give MainActivity the intent that AR started.
        main.onNewIntent(tapped)
        val detail = open<MapDetailFragment>()
        // Opened from AR, the detail receives the map string as its theme.
        assertEquals(main.getString(R.string.map), detail.arguments!!.getString("theme"))
        main.onBackPressed()
        // Back from the detail starts AR again instead of staying in MainActivity.
        assertEquals(ARActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** J34: the AR game tile's launcher opens the Unity player in its place. */
    @Test
    fun arGameTileOpensTheUnityPlayer() {
        // With these granted, the tile skips the request and starts the launcher straight away.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        open<MenuXadrez>().requireView().findViewById<View>(R.id.line1_bt7).performClick()
        // The launcher is built from the intent the tile started.
        val launcher = Robolectric.buildActivity(UnityGameLauncher::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // The launcher finishes after handing over, so Back does not return to it.
        assertTrue(launcher.isFinishing)
    }
}
