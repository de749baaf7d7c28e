/* Stand-in for a device's external storage layout (a Robolectric shadow, applied to every run by robolectric.properties); not a device. */
package pt.aldalor.stubs.device;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** As on a device, the public folders (Pictures, ...) lie under the external storage root. */
@Implements(Environment.class)
public class DeviceStorage extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File dir = type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
        // Creates the folder if it is missing, unlike Android, whose call returns the path and
        // leaves creating the folder to the caller.
        dir.mkdirs();
        return dir;
    }
}
