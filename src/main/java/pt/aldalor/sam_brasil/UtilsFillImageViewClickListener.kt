/*
 * A click opens the image's source link full screen. The new-task flag is set because the start
 * comes from the application context, not an activity.
 */
package pt.aldalor.sam_brasil

import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

internal class UtilsFillImageViewClickListener(private val image: Image) : View.OnClickListener {

    override fun onClick(v: View) {
        val i = Intent(App.instance, FullScreenImage::class.java)
        i.putExtra("ImagePath", image.sourceLink)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.instance.startActivity(i)
    }

}
