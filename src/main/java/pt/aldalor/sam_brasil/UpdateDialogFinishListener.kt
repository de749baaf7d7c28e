/*
 * Dialog button listener that finishes the given activity, whichever button was pressed.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.DialogInterface

internal class UpdateDialogFinishListener(private val activity: Activity) :
  DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    activity.finish()
  }
}
