/*
 * Runs the app's first start end to end under Robolectric against the back office replacement. The
 * loading screen asks before downloading, shows 100% once all content is stored, and then starts
 * MainActivity. That started intent is replayed to build MainActivity, which must end up showing
 * the MenuXadrez root menu.
 */
package pt.aldalor.sam_brasil

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.sam_brasil.main_menu.MenuXadrez

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = TestSupport.startBackOffice()

    /** J1: a first run asks to download, fetches all content with progress and opens the root menu. */
    @Test
    fun firstRunDownloadsContentAndOpensRootMenu() {
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        TestSupport.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the dialog is what starts the download.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        TestSupport.idleUntil { shadowOf(loading).peekNextStartedActivity() != null }
        // The percentage is read only after the next activity has been started, so it shows the
        // final value.
        assertEquals("100%", loading.findViewById<TextView>(R.id.downloading_progress).text.toString())
        assertTrue(App.getInstance().database.infoDao.queryForAll().isNotEmpty())

        // The intent the loading screen started is handed on, so MainActivity gets the same extras
        // it would get on a device.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
        TestSupport.idleUntil { main.supportFragmentManager.fragments.any { it is MenuXadrez } }
        val menu = main.supportFragmentManager.fragments.first { it is MenuXadrez }.requireView()
        // Tile ids run from line1_bt1 to line1_bt12 and are looked up by name; index 11 is the
        // twelfth tile.
        val tiles = (1..12).map { menu.findViewById<TextView>(main.resources.getIdentifier("line1_bt$it", "id", main.packageName)).text }
        assertEquals("Quiz", tiles[11].toString())
        // What the first screens show, for the README's start command.
        println("Loading screen: ${loading.findViewById<TextView>(R.id.downloading_progress).text}; root menu tiles: $tiles")
    }
}
