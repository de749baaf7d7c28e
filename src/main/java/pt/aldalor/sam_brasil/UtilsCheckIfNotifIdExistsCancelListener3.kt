/*
 * Cancelling the wait dialog dismisses it and sends the activity back through its normal
 * back-press handling.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface

internal class UtilsCheckIfNotifIdExistsCancelListener3(private val progress: ProgressDialog, private val activity: Activity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        progress.dismiss()
        activity.onBackPressed()
    }

}
