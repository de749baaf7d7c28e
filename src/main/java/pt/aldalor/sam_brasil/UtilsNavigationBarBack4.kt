/*
 * A click sends the held activity back through its usual back-press handling.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.view.View

internal class UtilsNavigationBarBack4(private val activity: Activity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
