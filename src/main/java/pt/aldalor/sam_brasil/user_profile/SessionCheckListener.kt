/*
 * Handles the answer to UserProfile's session check. A null response re-enables the login buttons
 * and shows the signed-in layout. The String "404" logs the user out. Any other answer is ignored.
 * The work is posted to the main thread because it changes the fragment's views.
 */
package pt.aldalor.sam_brasil.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

//Listener for the check if user is logged
class SessionCheckListener internal constructor(private val profile: UserProfile) : Listener<Any> {
    override fun onResponse(response: Any?) {
        // Ignored once detached, because rootView and the layout calls need the fragment view.
        if(profile.isAdded){
            HandlerUtils.runOnUiThread(object: Runnable {
                override fun run() {
                    if (response == null) {//Logged on the server
                        profile.enableDisableLoginsButton(profile.rootView, true)
                        profile.setupSignedLayout(profile.rootView!!)
                    }else if(response is String?) {
                        if (response == "404"){ //User no longer exist on server, logout
                            profile.Logout()
                        }
                    }
                }
            })
        }
    }
}
