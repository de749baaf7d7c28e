package pt.aldalor.sam_brasil.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/**
 * Stateless singleton, so the same instance can be passed to every sign-out call.
 */
internal object LogoutResultCallback : ResultCallback<Status>  {
    override fun onResult(status: Status) {
        // The sign-out result is not used
    }
}
