/*
 * Collects markers from the database when the view is made, and tracks as GetGPXFileAsync delivers
 * them. Whatever has been collected is drawn when onMapReady hands over the map, and later tracks
 * are drawn at once. The camera fits bounds only after the map has loaded, so whichever of the two
 * comes last triggers the fit. Marker tags carry point ids back to openPoint.
 */
package pt.aldalor.sam_brasil.map

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

/**
 * Google map of the stored interest points and of the GPX tracks that GetGPXFileAsync reads. A
 * marker tap opens the point's detail. What is shown is kept in markers, tracks and bounds, so it
 * is there before (or without) the map.
 */
class Maps : Fragment(), IMap, OnMapReadyCallback {

    /** One marker per interest point with coordinates, by point id. */
    val markers = LinkedHashMap<Int, MarkerOptions>()
    /** The track points of each GPX file, in the order they arrived. */
    val tracks = ArrayList<List<LatLng>>()
    /** The box the camera fits, as the last track gave it. */
    var bounds: LatLngBounds? = null
    private var map: GoogleMap? = null
    /**
     * Set by the map's loaded callback; camera moves before then are held back.
     */
    private var mapLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_maps, container, false)
        Utils.navigationBar(v, getString(R.string.map), requireActivity())

        for (point in App.instance.database.getPOIs(0)) {
            if (Utils.itemHasValidCoordinates(point)) {
                // A repeated id keeps the last marker. The LinkedHashMap hands markers to the map
                // in database order.
                markers[point.id] = MarkerOptions()
                        .position(LatLng(point.latitude.toDouble(), point.longitude.toDouble()))
                        .title(point.title)
            }
        }

        val mapFragment = SupportMapFragment.newInstance()
        // The map fragment goes into this fragment's map_container. getMapAsync calls onMapReady
        // on the main thread once the map exists.
        childFragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commitAllowingStateLoss()
        mapFragment.getMapAsync(this)

        GetGPXFileAsync(this, requireActivity()).execute()
        return v
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        for ((id, marker) in markers)
            // The tag is what the click listener casts back to the point id.
            googleMap.addMarker(marker)?.tag = id
        googleMap.setOnMarkerClickListener { marker ->
            openPoint(marker.tag as Int)
            // Returning true consumes the tap, so the map neither shows its own info window nor
            // moves the camera.
            true
        }
        // Tracks that arrived before the map are drawn now; later ones are drawn by addTrack.
        tracks.forEach { drawTrack(it) }
        googleMap.setOnMapLoadedCallback {
            mapLoaded = true
            // Applies bounds that arrived before loading finished.
            fitBounds()
        }
    }

    override fun putGPXPointsinMap(points: List<LatLng>?, bounds: LatLngBounds?) {
        addTrack(points, bounds)
    }

    /**
     * Both IMap forms are handled the same way; dataTime plays no part.
     */
    override fun putGPXPointsinMap(dataTime: Boolean?, bounds: LatLngBounds?, points: List<LatLng>?) {
        addTrack(points, bounds)
    }

    /** Opens the interest point's detail, as MainActivity does for an AR point. */
    fun openPoint(id: Int) {
        val args = Bundle()
        val detailFrag = MapDetailFragment()
        args.putString("theme", getString(R.string.map))
        // The detail gets the point id, with the map title as its theme.
        args.putInt("id", id)
        detailFrag.arguments = args
        (activity as MainActivity).performTransaction(detailFrag)
    }

    // GetGPXFileAsync calls from its worker thread, so the track is kept and drawn on the UI thread.
    private fun addTrack(points: List<LatLng>?, bounds: LatLngBounds?) {
        // If the fragment is no longer attached, activity is null and the track and bounds are
        // dropped.
        activity?.runOnUiThread {
            // Null or empty track lists are skipped. Bounds are handled on their own, so bounds
            // alone still move the camera.
            if (points != null && points.isNotEmpty()) {
                tracks.add(points)
                drawTrack(points)
            }
            if (bounds != null) {
                this.bounds = bounds
                fitBounds()
            }
        }
    }

    private fun drawTrack(points: List<LatLng>) {
        map?.addPolyline(PolylineOptions().addAll(points).color(Color.BLUE).width(8f))
    }

    private fun fitBounds() {
        // newLatLngBounds with only a padding needs a laid-out map, hence the mapLoaded check. The
        // 40 dp padding is converted to pixels.
        val b = bounds ?: return
        if (mapLoaded)
            map?.moveCamera(CameraUpdateFactory.newLatLngBounds(b, Utils.dpToPx(40, requireActivity())))
    }
}
