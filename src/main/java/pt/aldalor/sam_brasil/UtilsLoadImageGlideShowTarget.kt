/*
 * Puts a drawable delivered by Glide into the image view and then hides the progress bar. Nothing
 * is written to storage.
 */
package pt.aldalor.sam_brasil

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class UtilsLoadImageGlideShowTarget(
    private val imageView: ImageView,
    private val loading: ProgressBar
) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
        loading.visibility = View.GONE
    }
}
