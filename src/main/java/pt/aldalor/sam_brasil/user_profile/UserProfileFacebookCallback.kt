/*
 * Handles the outcome of a Facebook login for a UserProfile screen. On success it asks the Graph
 * API for the user's id, name and email, then passes them to userProfile.loginSocial together with
 * a picture URL. On cancel or error it re-enables the login buttons, and on error it also shows a
 * toast. The Graph request runs asynchronously, so loginSocial runs later, inside the request
 * callback, after onSuccess has already returned.
 */
package pt.aldalor.sam_brasil.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import org.json.JSONException
import pt.aldalor.sam_brasil.R

class UserProfileFacebookCallback(private val userProfile: UserProfile) : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        Log.d("fb_login_sdk", "callback success")
        val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
            Log.d("FB Response", response.toString())
            try {
                val userID = jsonObject.getString("id")
                val name = jsonObject.getString("name")
                val email: String
                if (!jsonObject.has("email")) {
                    email = userID.trim { it <= ' ' } + "@facebook.com"
                } else {
                    email = jsonObject.getString("email")
                }
                val profilePicUrl = "https://graph.facebook.com/" + userID + "/picture?height=500&width=500"
                Log.d(UserProfile.TAG, "---- FACEBOOK ----")
                Log.d(UserProfile.TAG, "Nome: $name")
                Log.d(UserProfile.TAG, "Email: $email")
                Log.d(UserProfile.TAG, "Link: $profilePicUrl")
                userProfile.loginSocial(email, UserProfile.FACEBOOK_LOGIN_TYPE, name, profilePicUrl)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val parameters = Bundle()
        // This asks for exactly these three fields, but the email key can still be absent, which
        // the check above covers.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel")
        userProfile.enableDisableLoginsButton(userProfile.rootView, true)
    }

    override fun onError(e: FacebookException) {
        Log.e("fb_login_sdk", "callback onError " + e.message)
        var error = userProfile.getString(R.string.login_error)
        // Only these two connection messages switch the toast to no_internet; any other message,
        // or a null one, keeps login_error.
        if (e.message == "net::ERR_INTERNET_DISCONNECTED" || e.message?.contains("CONNECTION_FAILURE") == true) {
            error = userProfile.getString(R.string.no_internet)
        }
        userProfile.enableDisableLoginsButton(userProfile.rootView, true)
        Toast.makeText(userProfile.activity, error, Toast.LENGTH_SHORT).show()
    }
}
