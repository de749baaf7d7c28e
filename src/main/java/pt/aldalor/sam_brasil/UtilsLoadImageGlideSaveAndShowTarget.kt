/*
 * Shows a bitmap from Glide at once and hides the progress bar. It then writes the bitmap to
 * internal storage under the image's path.
 */
package pt.aldalor.sam_brasil

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import pt.aldalor.backend.database.tables.image.Image

class UtilsLoadImageGlideSaveAndShowTarget(
    private val imageView: ImageView,
    private val loading: ProgressBar,
    private val image: Image
) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView.setImageBitmap(resource)
        loading.visibility = View.GONE

        // Saving comes after display, so a null path throws only once the image is already
        // visible.
        App.instance.backOffice.saveToInternalStorage(image.path!!, resource)
    }
}
