/*
 * A click opens the publicity item's image URL in the full-screen viewer. It is started from the
 * given activity, with the same ImagePath extra the other image listeners use.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.Intent
import android.view.View

import pt.aldalor.backend.database.tables.Publicity

internal class UtilsFillPublicityClickListener(
        private val activity: Activity,
        private val publicityItem: Publicity
) : View.OnClickListener {

    override fun onClick(v: View) {
        val i = Intent(activity, FullScreenImage::class.java)
        i.putExtra("ImagePath", publicityItem.geturlImage())
        activity.startActivity(i)
    }
}
