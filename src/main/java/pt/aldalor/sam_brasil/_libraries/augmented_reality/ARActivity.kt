/*
 * Ties three inputs together. Location updates rebuild the nearby points and their labels,
 * rotation-vector readings update the heading, and placePoints maps both onto the overlay. points
 * and labels share indexes, and placePoints does nothing until a location is known. The camera
 * preview runs on its own, opened and released with the surface.
 */
package pt.aldalor.sam_brasil._libraries.augmented_reality

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.j256.ormlite.stmt.SelectArg

import java.util.Locale
import kotlin.math.abs

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.ContextWrapper
import pt.aldalor.sam_brasil._libraries.augmented_reality.model.ARPoint

/**
 * Camera view with a label over each interest point within MAX_DISTANCE metres, placed across the
 * screen by its bearing from the heading. A label tap opens the point's detail in MainActivity
 * ("AR_InfoId"), which brings this screen back on Back while it is alive.
 */
@Suppress("DEPRECATION")
class ARActivity : Activity(), LocationListener, SensorEventListener, SurfaceHolder.Callback {

    /** Nearby points, nearest first, with the screen position of their label. */
    val points = ArrayList<ARPoint>()
    /**
     * The last location received; null until the last known location or the first GPS update
     * arrives.
     */
    var location: Location? = null
    /** Heading of the camera in degrees clockwise from north. */
    var azimuth = 0f
    /**
     * Same order and size as points, so the i-th label shows the i-th point.
     */
    private val labels = ArrayList<TextView>()
    private lateinit var overlay: FrameLayout
    private lateinit var locationManager: LocationManager
    private lateinit var sensorManager: SensorManager
    private var camera: Camera? = null

    override fun attachBaseContext(newBase: Context) {
        // Reads App.instance, which the Application's onCreate sets before any activity starts.
        // With no saved language, the locale is "pt".
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_ar)
        overlay = findViewById(R.id.ar_overlay)
        findViewById<SurfaceView>(R.id.ar_camera).holder.addCallback(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The last known location fills the screen at once instead of waiting for GPS. The overlay
        // has no size yet, so those labels are placed again on the next sensor reading.
        Utils.getLastKnownLocation(this)?.let { onLocationChanged(it) }
    }

    // Localizacao starts this screen only with the location permission.
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // Updates come at most once a second and only after a move of 1 metre. Both listeners are
        // removed in onPause, so GPS and the sensor stop while the screen is hidden.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1f, this)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        locationManager.removeUpdates(this)
        sensorManager.unregisterListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
        val database = App.instance.database
        // getNearestPOIs reads the stored distance, so each point's distance from here is stored first.
        for (point in database.getPOIs(0)) {
            // Points without valid coordinates are not updated and keep whatever distance was
            // stored before.
            if (Utils.itemHasValidCoordinates(point)) {
                val distance = FloatArray(1)
                // distanceBetween writes metres into distance[0]. toLong drops the fraction, so
                // 1234.9 m is stored as 1234.
                Location.distanceBetween(location.latitude, location.longitude,
                        point.latitude.toDouble(), point.longitude.toDouble(), distance)
                val update = database.interestPointsDao.updateBuilder()
                update.updateColumnValue("distance", SelectArg(distance[0].toLong()))
                update.where().eq("id", SelectArg(point.id))
                update.update()
            }
        }

        // The three lists are rebuilt together on each update, which keeps labels and points
        // aligned by index.
        points.clear()
        overlay.removeAllViews()
        labels.clear()
        for (point in database.getNearestPOIs(MAX_DISTANCE, MAX_POINTS)) {
            val arPoint = ARPoint(point.id, point.title, database.lookupFirstImageFor(point),
                    point.latitude.toDouble(), point.longitude.toDouble(), 0.0)
            val label = TextView(this)
            label.text = getString(R.string.ar_point_label, arPoint.name, arPoint.getDistance(location))
            label.setTextColor(Color.WHITE)
            label.setBackgroundColor(Color.argb(150, 0, 0, 0))
            // Each label captures its own point's id, so a tap opens that point.
            label.setOnClickListener { openPoint(arPoint.id) }
            overlay.addView(label)
            labels.add(label)
            points.add(arPoint)
        }
        // Places the new labels with the current heading at once.
        placePoints()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Nine floats hold the 3x3 rotation matrix. orientation receives azimuth, pitch and roll
        // in radians.
        val rotation = FloatArray(9)
        val remapped = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        // The camera looks out of the back of the upright phone.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        SensorManager.getOrientation(remapped, orientation)
        // orientation[0] runs from -π to π, so azimuth runs from -180 to 180 degrees.
        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        placePoints()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * A point straight ahead is in the middle and one at the edge of FIELD_OF_VIEW at a side;
     * points outside it are hidden. Labels are spread down the screen, nearest first.
     */
    private fun placePoints() {
        // Without a location there is no bearing, so the labels stay where they are.
        val here = location ?: return
        for ((i, point) in points.withIndex()) {
            // Bearing relative to the heading, from -180 to 180 degrees.
            val angle = (here.bearingTo(point.location) - azimuth + 540) % 360 - 180
            // x is the label's left edge. On a 1080 px overlay, an angle of 20 gives 540 × (1 +
            // 20/30) = 900, −30 gives 0 and 30 gives 1080.
            point.x = overlay.width / 2f * (1 + angle / (FIELD_OF_VIEW / 2))
            // Rows split the height evenly: with 3 points on 1600 px, the labels sit at 400, 800
            // and 1200.
            point.y = overlay.height * (i + 1f) / (points.size + 1)
            labels[i].x = point.x
            labels[i].y = point.y
            // A label beyond 30 degrees either side is hidden: at 20 it shows, at 35 it doesn't.
            labels[i].visibility = if (abs(angle) <= FIELD_OF_VIEW / 2) View.VISIBLE else View.GONE
        }
    }

    /** Opens the point's detail in the MainActivity below this screen. */
    fun openPoint(id: Int) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("AR_InfoId", id)
        // The running MainActivity is moved to the front instead of a new one being made.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Camera.open() opens the first back-facing camera. A rotation of 90 degrees turns its
        // landscape preview upright on a portrait screen.
        camera = Camera.open()
        camera?.setDisplayOrientation(90)
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
        // Releasing frees the camera for other apps. The surface goes when the screen is hidden,
        // so the camera is held only while this screen is visible.
        camera?.release()
        camera = null
    }

    companion object {
        private const val MAX_DISTANCE = 5000L
        private const val MAX_POINTS = 10L
        private const val FIELD_OF_VIEW = 60f
        private var instance: ARActivity? = null

        /** The screen while it is alive, otherwise null. */
        @JvmStatic
        fun getInstance(): ARActivity? = instance
    }
}
