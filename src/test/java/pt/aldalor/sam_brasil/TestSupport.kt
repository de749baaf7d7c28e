package pt.aldalor.sam_brasil

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.stubs.backoffice.BackOfficeServer
import java.net.URI
import java.time.Duration

/** What every test needs: the back office replacement on this machine and a main looper to wait on. */
object TestSupport {

    /** Starts the back office replacement at the URL the build gives the app, once for the whole run. */
    fun startBackOffice() {
        // Robolectric's sandboxes each load this class anew, so the flag lives in the JVM's properties.
        if (System.getProperty("backoffice.started") == null) {
            val port = URI(System.getProperty("backoffice.url")).port
            BackOfficeServer(port, "data.json").start()
            System.setProperty("backoffice.started", "true")
        }
        // Each test has a new application and database file: forget the helper of the one before.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    fun idleUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            // Time passes for the posted and delayed work as it does on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
