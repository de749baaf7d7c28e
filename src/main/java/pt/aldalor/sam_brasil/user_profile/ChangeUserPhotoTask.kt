/*
 * Uploads a new profile photo and reflects the result on the profile screen. The background step
 * encodes the bitmap with Utils.getImageBase64 and passes it, with a listener, to the back
 * office's updateUserPhoto. The task itself yields no result. The listener does all the UI work:
 * while the profile fragment is still added, it re-enables the login buttons, reports success or
 * failure and finally re-enables the browse-photo view.
 */
package pt.aldalor.sam_brasil.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class ChangeUserPhotoTask(private val profile: UserProfile, private val browsePhoto: FrameLayout, private val bitmapReceived: Bitmap) : AsyncTask<Void, Void, Void>() {
    /**
     * The outcome is handled only inside the listener; the null returned by this method carries
     * nothing.
     */
    override fun doInBackground(vararg voids: Void): Void? {

        //Upload the new photo
        App.getInstance().backOffice.updateUserPhoto(object: Listener<Any> {
            override fun onResponse(response: Any?) {
                // A detached fragment has no activity or views to update, so the response is
                // dropped and this task re-enables neither the login buttons nor browsePhoto.
                if(profile.isAdded){
                    HandlerUtils.runOnUiThread(object: Runnable {
                        override fun run() {
                            //Re-enable button
                            profile.enableDisableLoginsButton(profile.rootView, true)
                            profile.getActivity()?.runOnUiThread(object: Runnable {
                                override fun run() {
                                    // A null response means the upload succeeded, and any non-null
                                    // value is treated as an error. Both avatar views are
                                    // refetched so the read-only and edit layouts show the new
                                    // picture. rootView must be non-null here.
                                    if(response == null){
                                        profile.fetchUserPicture(profile.rootView!!.findViewById<ImageView>(R.id.userphoto))
                                        profile.fetchUserPicture(profile.rootView!!.findViewById<ImageView>(R.id.userphoto_edit))
                                        Toast.makeText(profile.getActivity(), profile.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                                    }else{
                                        Toast.makeText(profile.getActivity(), profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
                                    }
                                    // Runs on both branches, so the user can pick another photo
                                    // after either success or failure.
                                    browsePhoto.isEnabled = true
                                }
                            })
                        }
                    })
                }
            }
        }, Utils.getImageBase64(bitmapReceived))
        return null
    }
}
