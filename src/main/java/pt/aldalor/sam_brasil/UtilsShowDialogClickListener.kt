package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.DialogInterface

internal class UtilsShowDialogClickListener(flag: Int, private val activity: Activity) : DialogInterface.OnClickListener {
    private val flag: Int

    init {
        this.flag = flag
    }

    /**
     * FINISH_WITH_OK finishes the activity and BACK_WITH_OK goes back. Any other flag does
     * nothing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (flag == FINISH_WITH_OK) {
            activity.finish()
        } else if (flag == BACK_WITH_OK) {
            activity.onBackPressed()
        }
    }
}
