/*
 * Shared plumbing for the Robolectric tests. startBackOffice must run first in every test. It
 * starts BackOfficeServer once per JVM, resets DBHelper's singleton, and stops the banner timers
 * of earlier MainActivity instances, which it records through lifecycle callbacks. idleUntil is
 * the one waiting primitive: it advances the main looper's clock and sleeps in real time until a
 * condition holds. answer, shown and the flow helpers all build on it. The server object is kept
 * in the system properties and reached by reflection.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.stubs.backoffice.BackOfficeServer
import java.net.URI
import java.time.Duration

/** What every test needs: the back office replacement on this machine and a main looper to wait on. */
object TestSupport {

    /** The main screens of the test before: their banner timers would go on writing into the next test's database. */
    private val mainActivities = mutableListOf<MainActivity>()

    /** Starts the back office replacement at the URL the build gives the app, once for the whole run. */
    fun startBackOffice() {
        // Robolectric's sandboxes each load this class anew, so the flag lives in the JVM's properties.
        if (System.getProperty("backoffice.started") == null) {
            // The port comes from the backoffice.url property, so the server listens where the
            // app's build points; a missing property makes this line throw.
            val port = URI(System.getProperty("backoffice.url")).port
            // Kept in the JVM's properties as a plain Object, so code loaded by a later sandbox
            // can still find the running server.
            System.getProperties()["backoffice.server"] = BackOfficeServer(port, "data.json").apply { start() }
            System.setProperty("backoffice.started", "true")
        }
        // Each test has a new application and database file: forget the helper of the one before.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Timers are stopped before the list is cleared; once cleared, those activities could no
        // longer be reached.
        mainActivities.forEach { it.stopBanners() }
        mainActivities.clear()
        // Each test has a new application, so the callback is registered again on every call; only
        // MainActivity creations are recorded.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is MainActivity) mainActivities.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Downloads the content as a first run does and gives the main screen it opens, with the root menu. */
    fun firstRun(): MainActivity {
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(loading).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
        // Waits on the container's fragment specifically, so the root menu is the screen actually
        // shown.
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) is MenuXadrez }
        return main
    }

    /** Taps a button of the main screen's bar, as a user reaches More, the home and the calendar, and gives the screen it opens. */
    inline fun <reified T : Fragment> tab(main: MainActivity, id: Int): T {
        // A wrong T makes shown wait until idleUntil's timeout rather than fail at once.
        main.findViewById<View>(id).performClick()
        return shown(main)
    }

    /** Waits until the main screen's container shows a T with its view, and gives it. */
    inline fun <reified T : Fragment> shown(main: MainActivity): T {
        // Also waits for the view, because a fragment is in the container before its view has been
        // created.
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container).let { it is T && it.view != null } }
        return main.supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    /** Deletes a content item on the running replacement (BackOfficeServer.delete), as the back office's editors do. */
    fun deleteContent(kind: String, id: Int) {
        // Reached by reflection: the server's class may come from another sandbox's class loader.
        val server = System.getProperties()["backoffice.server"]!!
        // Int::class.javaPrimitiveType matches a delete(String, int) signature; a boxed Integer
        // parameter type would not be found.
        server.javaClass.getMethod("delete", String::class.java, Int::class.javaPrimitiveType).invoke(server, kind, id)
    }

    /** Adds a tweet of the event's account on the running replacement (BackOfficeServer.tweet), as its owner does. */
    fun tweet(text: String) {
        val server = System.getProperties()["backoffice.server"]!!
        // The first two arguments are always the same; only the text varies between calls.
        server.javaClass.getMethod("tweet", String::class.java, String::class.java, String::class.java).invoke(server, "Evento", "event", text)
    }

    /** Makes a BackOffice call with a listener and waits for what it answers (onResponse). */
    fun answer(call: (Listener<Any?>) -> Unit): Any? {
        // Locals captured by the listener are wrapped by Kotlin in shared holders, so writes made
        // in onResponse are seen by the loop in idleUntil.
        var answered = false
        var result: Any? = null
        call(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                result = response
                answered = true
            }
        })
        // Returns the raw response; callers compare it to null or cast it.
        idleUntil { answered }
        return result
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    fun idleUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        // The deadline is in wall-clock time; with the default, the wait gives up after 30000 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            // Time passes for the posted and delayed work as it does on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives background threads, such as network calls, time to post their
            // answers to the looper.
            Thread.sleep(10)
        }
    }
}
