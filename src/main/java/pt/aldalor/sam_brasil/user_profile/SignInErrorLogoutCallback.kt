/*
 * A stateless object, so the same callback can be passed to every sign-out result; the status is
 * logged at info level.
 */
package pt.aldalor.sam_brasil.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/**
 * Only logs the Google sign-out status; nothing depends on it.
 */
internal object SignInErrorLogoutCallback : ResultCallback<Status>  {
    override fun onResult(status: Status) {
        Log.i("google logout", status.toString())
    }
}
