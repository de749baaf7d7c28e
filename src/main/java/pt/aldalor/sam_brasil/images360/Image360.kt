/*
 * Displays a spherical panorama image, named by the "file" intent extra, through a PLManager that
 * handles rendering, touch and sensor rotation. onCreate builds the manager and calls
 * loadPanorama. loadPanorama locks the manager, moves each image side that is not already a power
 * of two to a nearby power of two within 4096x2048, sets reset and rotation options, then attaches
 * the panorama and unlocks. Lifecycle and touch callbacks forward to the same manager, so it must
 * be created in onCreate before any of them run.
 */
package pt.aldalor.sam_brasil.images360

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import com.panoramagl.PLImage
import com.panoramagl.PLManager
import com.panoramagl.PLSpherical2Panorama
import com.panoramagl.utils.PLUtils
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class Image360 : Activity() {

	private var plManager: PLManager? = null
	private var imageLink: String? = null

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		plManager = PLManager(this)
		plManager!!.setContentView(R.layout.image360)
		plManager!!.onCreate()

		if(getIntent().extras!=null) {
			val bundle = getIntent().extras
			imageLink = bundle!!.getString("file")
		}

		loadPanorama()
	}

	private fun loadPanorama() {
		try {
			// The manager stays locked while the panorama and options are set, and is unlocked
			// only if no earlier step throws.
			plManager!!.setLocked(true)

			// Create panorama object
			val panorama = PLSpherical2Panorama()

			if(imageLink!=null) {
				try {
					// Resize image if needed to make it a power of 2 for PLUtils

					var bitmap: Bitmap?
					var resize = false

					bitmap = PLUtils.getBitmap(this, imageLink!!)

					var width = bitmap!!.width
					var height = bitmap!!.height

					// (height - 1) and height is zero only for powers of two, so sizes like 1024
					// skip resizing.
					if ((height - 1 and height) != 0) {
						resize = true
						val candidateHeight = getNextPowerOf2(height)
						val candidateHeightToo = getNextPowerOf2(height)/2
						var finalCandidate = candidateHeightToo
						// Keeps the nearer of the next power of two and half of it, and ties go to
						// the smaller one. For height 1500 the choices are 2048 (548 away) and
						// 1024 (476 away), so 1024 wins.
						if (Math.abs(candidateHeight - height) < Math.abs(candidateHeightToo - height)) finalCandidate = candidateHeight
						height = if (finalCandidate > MAX_HEIGHT) MAX_HEIGHT else finalCandidate
					}
					if ((width - 1 and width) != 0) {
						resize = true
						val candidateWidth = getNextPowerOf2(width)
						val candidateWidthToo = getNextPowerOf2(width)/2
						var finalCandidate = candidateWidthToo
						// For width 3000 the choices are 4096 (1096 away) and 2048 (952 away), so
						// width becomes 2048.
						if (Math.abs(candidateWidth - width) < Math.abs(candidateWidthToo - width)) finalCandidate = candidateWidth
						width = if (finalCandidate > MAX_WIDTH) MAX_WIDTH else finalCandidate
					}

					if (resize) {
						bitmap = Utils.resizeBitmap(bitmap, width, height)
					}

					panorama.setImage(PLImage(bitmap!!))
				} catch (e: Exception) {
					// If the image fails to load, a toast is shown but setup continues with a
					// panorama that has no image.
					e.printStackTrace()
					Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
				}
			}

			// Start with a normal configuration
			plManager!!.reset()
			plManager!!.startSensorialRotation()

			// Enable touch reset
			plManager!!.setResetEnabled(true)
			plManager!!.setNumberOfTouchesForReset(2)

			// Enable shake reset
			plManager!!.setShakeResetEnabled(true)
			plManager!!.setShakeThreshold(1300.0f)

			// Disable touch scrolling
			plManager!!.setScrollingEnabled(false)

			// Disable inertia
			plManager!!.setInertiaEnabled(false)

			// Disable accelerometer
			plManager!!.setAccelerometerEnabled(false)

			// Set current panorama
			plManager!!.panorama = panorama
			plManager!!.setLocked(false)

		} catch (e: Throwable) {
			Toast.makeText(applicationContext, "Error: " + e,
					Toast.LENGTH_SHORT).show()
		}

	}

	override fun onBackPressed() {
		super.onBackPressed()
	}

	override fun onResume() {
		super.onResume()

		plManager!!.onResume()
	}

	override fun onPause() {
		// The manager pauses before the activity and, in onResume, resumes after it.
		plManager!!.onPause()

		super.onPause()
	}

	override fun onDestroy() {
		plManager!!.onDestroy()

		super.onDestroy()
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		return plManager!!.onTouchEvent(event)
	}

	private fun getNextPowerOf2(value: Int): Int {
		// Spreads the highest set bit into all lower bits, then adds one. For example 1500 becomes
		// 1499, then 2047, then 2048. An exact power such as 1024 returns itself.
		var v = value
		v--
		v = v or (v shr 1)
		v = v or (v shr 2)
		v = v or (v shr 4)
		v = v or (v shr 8)
		v = v or (v shr 16)
		v++
		return v
	}

	companion object {
		/**
		 * These caps apply only to a side that is being resized.
		 */
		private val MAX_WIDTH = 4096
		private val MAX_HEIGHT = 2048
	}
}
