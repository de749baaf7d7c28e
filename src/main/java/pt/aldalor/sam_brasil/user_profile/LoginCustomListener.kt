/*
 * Turns the back office's reply to a custom login into UI feedback on the profile fragment.
 * onResponse does nothing once the fragment is detached. Otherwise it moves to the UI thread and
 * closes the loading dialog. It then either refreshes the layout on success, or shows a message in
 * errorMessage and re-enables the login buttons under rootView.
 */
package pt.aldalor.sam_brasil.user_profile

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.R

// Listener for custom login
class LoginCustomListener internal constructor(private val profile: UserProfile, private val errorMessage: TextView, private val rootView: View) : Listener<Any> {
    override fun onResponse(response: Any?) {
        if(profile.isAdded){
            HandlerUtils.runOnUiThread(object: Runnable {
                override fun run() {
                    // The loading bar may be null or already closed; when it is showing, it is
                    // dismissed in every outcome.
                    if(profile.loadingBar != null  && profile.loadingBar!!.isShowing) {
                        profile.loadingBar!!.dismiss()
                    }

                    // A null reply means the login succeeded. The login buttons are not re-enabled
                    // on this path; updateLayout takes over the screen.
                    if(response == null){
                        Toast.makeText(profile.getActivity(), profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                        profile.updateLayout() //Update UI
                    }
                    else if(response == "\"Invalid login.\""){
                        errorMessage.setText(profile.getString(R.string.invalid_password))
                        errorMessage.setVisibility(View.VISIBLE)
                        profile.enableDisableLoginsButton(rootView, true)
                    }
                    else if(response == "\"App User not found.\""){
                        errorMessage.setText(profile.getString(R.string.dados_invalidos))
                        errorMessage.setVisibility(View.VISIBLE)
                        profile.enableDisableLoginsButton(rootView, true)
                    }
                    else{
                        // Any other non-null reply, of any type, shows the generic error text.
                        errorMessage.setText(profile.getString(R.string.error))
                        errorMessage.setVisibility(View.VISIBLE)
                        profile.enableDisableLoginsButton(rootView, true)
                    }
                }
            })
        }
    }
}
