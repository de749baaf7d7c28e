/*
 * Receives a bitmap from Glide and writes it to internal storage under the image's path. Glide
 * then loads the saved file into the image view, centered inside, with a white placeholder and no
 * animation.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import pt.aldalor.backend.database.tables.image.Image

class UtilsFillImageViewSelfieTarget(
        private val image: Image,
        private val activity: Activity,
        private val imageView: ImageView
) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // A null image path makes the !! throw before anything is saved or shown.
        val path = App.instance.backOffice.saveToInternalStorage(image.path!!, resource)
        val file = File(path)

        Glide.with(activity)
                .load(file)
                .apply(RequestOptions().centerInside().placeholder(R.color.white).dontAnimate())
                .into(imageView)
    }

}
