/* Stand-in for the device's Google Play services' sign-out (a Robolectric shadow, applied to every run by robolectric.properties); not the real services. */
package pt.aldalor.stubs.device;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Auth.GoogleSignInApi's sign-out: the services sign the account out and answer success. */
@Implements(className = "com.google.android.gms.auth.api.signin.internal.zbd")
public class GoogleSignOut {
    @Implementation
    protected PendingResult<Status> signOut(GoogleApiClient client) {
        // Ignores the client and answers success at once, with no account signed out anywhere.
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
