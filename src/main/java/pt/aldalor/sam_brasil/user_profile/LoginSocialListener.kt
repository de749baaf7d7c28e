/*
 * Reports the back office's reply to a social-media login on the profile fragment, and ignores it
 * once the fragment is detached. On the UI thread, a null reply counts as success and refreshes
 * the layout through updateLayout. Any other reply shows an error toast and re-enables the login
 * buttons so the user can try again.
 */
package pt.aldalor.sam_brasil.user_profile

import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.R

// Listener for social media data
class LoginSocialListener internal constructor(private val profile: UserProfile) : Listener<Any> {
    override fun onResponse(response: Any?) {
        if(profile.isAdded){
            HandlerUtils.runOnUiThread(object: Runnable {
                override fun run() {
                    // Unlike the custom login listener, this one dismisses no loading bar and does
                    // not inspect the reply text.
                    if(response == null){
                        Toast.makeText(profile.getActivity(), profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                        profile.updateLayout()

                    }
                    else{
                        Toast.makeText(profile.getActivity(), profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
                        profile.enableDisableLoginsButton(profile.rootView, true) //Enable login buttons again
                    }
                }
            })
        }
    }
}
