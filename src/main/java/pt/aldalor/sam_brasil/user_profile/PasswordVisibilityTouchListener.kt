package pt.aldalor.sam_brasil.user_profile

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

// Shows the password while touched and hides it again on release or cancel, keeping the cursor
// position
internal class PasswordVisibilityTouchListener(private val formPass: EditText) : View.OnTouchListener {

    /**
     * Returns true only for down, up and cancel, consuming them; other actions fall through to the
     * field.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        var isChanged = false

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Changing the transformation method moves the cursor, so its position is saved first
            // and restored after.
            var cursorPos = formPass.selectionStart
            formPass.transformationMethod = PasswordTransformationMethod.getInstance()
            Selection.setSelection(formPass.text, cursorPos)
            isChanged = true
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            var cursorPos = formPass.selectionStart
            formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            Selection.setSelection(formPass.text, cursorPos)
            isChanged = true
        }
        return isChanged
    }


}
