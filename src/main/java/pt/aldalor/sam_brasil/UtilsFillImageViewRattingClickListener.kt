/*
 * A click shows the given image link full screen. It is launched from the application context with
 * the new-task flag such a start requires.
 */
package pt.aldalor.sam_brasil

import android.content.Intent
import android.view.View

internal class UtilsFillImageViewRattingClickListener(private val imageLink: String) : View.OnClickListener {

    override fun onClick(v: View) {
        val i = Intent(App.instance, FullScreenImage::class.java)
        i.putExtra("ImagePath", imageLink)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.instance.startActivity(i)
    }

}
