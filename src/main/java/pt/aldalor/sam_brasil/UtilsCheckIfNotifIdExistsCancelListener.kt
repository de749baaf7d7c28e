/*
 * When the wait dialog is cancelled, it is dismissed and the activity goes back as if the back key
 * were pressed.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface

internal class UtilsCheckIfNotifIdExistsCancelListener(
    private val progress: ProgressDialog,
    private val activity: Activity
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        progress.dismiss()
        activity.onBackPressed()
    }

}
