/*
 * A click passes the held activity to Utils.goToGoogleStore and does nothing else.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.view.View

internal class UtilsNavigationBarStore3(private val activity: Activity) : View.OnClickListener {

    override fun onClick(v: View) {
        Utils.goToGoogleStore(activity)
    }
}
