/*
 * Dialog button listener that first opens the store page through Utils.goToGoogleStore and then
 * finishes the given activity.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.DialogInterface

internal class UpdateDialogStoreAndFinishListener(private val activity: Activity) :
  DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    Utils.goToGoogleStore(activity)
    activity.finish()
  }
}
