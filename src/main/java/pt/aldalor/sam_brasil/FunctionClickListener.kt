/*
 * Wraps a lambda taking a dialog and a button index as a dialog click listener, and passes both on
 * unchanged.
 */
package pt.aldalor.sam_brasil

import android.content.DialogInterface

internal class FunctionClickListener(private val function: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    function(di, i)
  }
}
