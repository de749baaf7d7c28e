/*
 * Asks for an e-mail address in a dialog and requests a password reset for it from the back
 * office. The dialog is built with a null positive-button handler, and its own click listener is
 * attached in onShow. Because of this, pressing Send does not close the dialog by default: it
 * stays open after invalid input or a failed request and is dismissed only on success. The login
 * buttons are disabled for the request and re-enabled when its response reaches a fragment that is
 * still added.
 */
package pt.aldalor.sam_brasil.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

//Reset password click listener
internal class ForgotPasswordClickListener(private val profile: UserProfile) : View.OnClickListener {
    override fun onClick(v: View) {
        // Passing null as the parent inflates the edit-text layout unattached, and the dialog then
        // takes it as its view.
        val dialogView = profile.getLayoutInflater().inflate(R.layout.layout_edit_text, null);
        // The dialog is not cancelable, so back presses and outside touches leave it open; only
        // Cancel or a successful send closes it.
        val dialog = AlertDialog.Builder(profile.getActivity())
            .setView(dialogView)
            .setMessage(profile.getString(R.string.forgot_password_message))
            .setTitle(profile.getString(R.string.warning))
            .setPositiveButton(profile.getString(R.string.send), null)
            .setNegativeButton(profile.getString(R.string.cancelar),null).setCancelable(false).create()

        dialog.setOnShowListener( object: DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface?) {
                // The positive button exists only once the dialog is shown, which is why its
                // listener is set here rather than through setPositiveButton.
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {

                        //Read the e-mail typed by the user
                        val userMail = (dialogView.findViewById<EditText>(R.id.edit_text)).text.toString().trim()

                        //Only send the request for a valid e-mail
                        if(Utils.validEmail(userMail)){
                            profile.enableDisableLoginsButton(profile.rootView, false) //Disable buttons while the request runs
                            // Response convention: null means success, a String containing "User
                            // not found" means there is no account for that address, and any other
                            // non-null value is a generic error.
                            App.getInstance().backOffice.postForgotPassword(
                                userMail,
                                object: Listener<Any> {
                                    override fun onResponse(response: Any?) {
                                        // Skips all UI work once the fragment is detached; in that
                                        // case the buttons stay disabled.
                                        if(profile.isAdded){
                                            HandlerUtils.runOnUiThread(object: Runnable {
                                                override fun run() {
                                                    profile.enableDisableLoginsButton(profile.rootView, true)
                                                    if(response != null && response is String && response.contains("User not found")){
                                                        Toast.makeText(profile.getActivity()!!, profile.getString(R.string.forgot_password_no_account), Toast.LENGTH_SHORT).show()
                                                    }else if(response != null){
                                                        Toast.makeText(profile.getActivity()!!, profile.getString(R.string.forgot_password_error), Toast.LENGTH_SHORT).show()
                                                    }else{
                                                        Toast.makeText(profile.getActivity()!!, profile.getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
                                                        // Only the success path closes the dialog, which
                                                        // leaves the typed address in place for a retry
                                                        // after an error.
                                                        dialog.dismiss()
                                                    }
                                                }
                                            })
                                        }
                                    }
                                }
                            )
                        }else{
                            // Invalid addresses never reach the back office, and the buttons are
                            // not disabled for them.
                            Toast.makeText(profile.requireActivity(), profile.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
