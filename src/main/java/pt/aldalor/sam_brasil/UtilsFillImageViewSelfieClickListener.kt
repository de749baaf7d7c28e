/*
 * A click opens the image's local path, not its source link, in the full-screen viewer. It starts
 * from the given activity, so no new-task flag is set.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.image.Image

internal class UtilsFillImageViewSelfieClickListener(
        private val activity: Activity,
        private val image: Image
) : View.OnClickListener {

    override fun onClick(v: View) {
        val i = Intent(activity, FullScreenImage::class.java)
        i.putExtra("ImagePath", image.path)
        activity.startActivity(i)
    }
}
