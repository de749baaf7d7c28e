/*
 * View click listener that opens the app's store page through Utils.goToGoogleStore.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.view.View

internal class UpdateDialogStoreClickListener(private val activity: Activity) : View.OnClickListener {

  override fun onClick(view: View?) {
    Utils.goToGoogleStore(activity)
  }

}
