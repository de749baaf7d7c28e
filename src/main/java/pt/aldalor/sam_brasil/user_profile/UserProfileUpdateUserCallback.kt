/*
 * Applies the result of a user update request to the UserProfile screen, holding the paired
 * display and edit widgets that it toggles. It does nothing when userProfile is not added;
 * otherwise it moves the work to the UI thread. A null response counts as success: the screen
 * leaves edit mode, the display fields take the edited text, EDITING_PROFILE is cleared, the vCard
 * QR code is rebuilt and both photos are reloaded. A non-null response opens a dialog that can
 * only be closed by retrying the update with the same widgets or by going back.
 */
package pt.aldalor.sam_brasil.user_profile

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.WriterException
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class UserProfileUpdateUserCallback(private val userProfile: UserProfile, private val traceStatusLayout: LinearLayout,
                                    private val traceEdit: Switch, private val username: TextView, private val usernameEdit: EditText,
                                    private val email: TextView, private val emailEdit: EditText, private val phoneNumber: TextView,
                                    private val phoneNumberEdit: EditText, private val userPhoto: ImageView, private val userPhotoEdit: ImageView,
                                    private val logoutButton: Button, private val editButton: Button, private val traceStatus: TextView) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (userProfile.isAdded) {
            HandlerUtils.runOnUiThread {
                // The buttons are re-enabled in both branches, so a failed update does not leave
                // them disabled.
                userProfile.enableDisableLoginsButton(userProfile.rootView, true)
                // a null response means the update succeeded
                if (response == null) {
                    // With HAS_NETWORKING the read-only trace status row is shown, and without it
                    // the row stays hidden; the trace switch is hidden in both cases.
                    if (BuildConfig.HAS_NETWORKING) {
                        traceStatusLayout.visibility = View.VISIBLE
                        traceEdit.visibility = View.GONE
                    } else {
                        traceStatusLayout.visibility = View.GONE
                        traceEdit.visibility = View.GONE
                    }
                    username.visibility = View.VISIBLE
                    usernameEdit.visibility = View.GONE
                    email.visibility = View.VISIBLE
                    emailEdit.visibility = View.GONE
                    phoneNumber.visibility = View.VISIBLE
                    phoneNumberEdit.visibility = View.GONE
                    userPhoto.visibility = View.VISIBLE
                    userPhotoEdit.visibility = View.GONE

                    logoutButton.text = userProfile.resources.getString(R.string.logout)
                    editButton.text = userProfile.getString(R.string.edit_information)

                    // The display views copy the edit fields, so the QR code built below encodes
                    // the newly edited values.
                    username.text = usernameEdit.text
                    email.text = emailEdit.text
                    phoneNumber.text = phoneNumberEdit.text
                    // IsPublic defaults to true, so a user with no stored value is shown "yes".
                    // The !! throws if preferences is null.
                    if (userProfile.preferences!!.getBoolean("IsPublic", true)) {
                        traceStatus.text = userProfile.getString(R.string.yes)
                    } else {
                        traceStatus.text = userProfile.getString(R.string.no)
                    }
                    Log.v("editInfo", "user posted sucessul")
                    username.text = usernameEdit.text
                    email.text = emailEdit.text
                    phoneNumber.text = phoneNumberEdit.text
                    // apply() writes the cleared EDITING_PROFILE flag in the background, without
                    // blocking the UI thread.
                    val editor = userProfile.preferences!!.edit()
                    editor.putBoolean("EDITING_PROFILE", false)
                    editor.apply()
                    //generate qr code
                    val qrCodeData = "BEGIN:VCARD\nVERSION:3.0" +
                            "\nN:" + username.text.toString() +
                            "\nTEL:" + phoneNumber.text.toString() +
                            "\nEMAIL:" + email.text.toString() +
                            "\nEND:VCARD"
                    // The QR view is looked up in the activity's hierarchy, not in rootView, and
                    // activity!! throws if there is none.
                    val qrCodeImageView: ImageView = userProfile.activity!!.findViewById(R.id.qr_code)

                    try {
                        qrCodeImageView.setImageBitmap(Utils.createQRCode(qrCodeData, userProfile.activity!!))
                    } catch (e: WriterException) {
                        e.printStackTrace()
                    }
                    // Both photo views are refreshed, so the read-only and edit photos show the
                    // same picture.
                    userProfile.fetchUserPicture(userPhoto)
                    userProfile.fetchUserPicture(userPhotoEdit)
                } else {
                    // "Try again" calls updateUser again with the same widgets, and "cancel" calls
                    // goBack. Because the dialog cannot be cancelled, the user must choose one of
                    // the two.
                    AlertDialog.Builder(userProfile.activity)
                            .setMessage(userProfile.getString(R.string.no_update))
                            .setTitle(userProfile.getString(R.string.warning))
                            .setPositiveButton(userProfile.getString(R.string.try_again)) { di, i -> userProfile.updateUser(editButton, logoutButton, userPhoto, userPhotoEdit, username, usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit, traceStatus, traceStatusLayout, traceEdit) }
                            .setNegativeButton(userProfile.getString(R.string.cancelar)) { di, i -> userProfile.goBack() }
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }
}
