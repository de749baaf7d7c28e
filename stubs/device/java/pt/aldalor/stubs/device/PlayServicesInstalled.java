/* Stand-in for the device's Google Play services (a Robolectric shadow, applied to every run by robolectric.properties); not the real services. */
package pt.aldalor.stubs.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device has Google Play services installed and up to date, which Google sign-in needs. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesInstalled {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always answers SUCCESS whatever the context, unlike the real check, which inspects the
        // services installed on the device.
        return ConnectionResult.SUCCESS;
    }
}
