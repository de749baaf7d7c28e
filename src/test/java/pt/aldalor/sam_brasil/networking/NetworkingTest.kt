/*
 * Drives the networking screens of MainActivity under Robolectric, against the back office that
 * TestSupport starts before each test. Each test reaches the Networking fragment through More's
 * avatar and then follows one path: a logged-in user's list of the other users and their card, a
 * guest's login prompt, or the QR reader activity handed a scan result directly. Fragments are
 * looked up by type in the fragment manager, so every check first waits for the wanted fragment to
 * have a view. Outcomes are read from started intents, shown dialogs and text views.
 */
package pt.aldalor.sam_brasil.networking

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.main_menu.More

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    /**
     * Rebuilt in setUp for every test after the back office is running, so each test starts from a
     * fresh main screen.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Picks the most recently added fragment of type F that already has a view, skipping ones not
     * yet created or already torn down; null means none is shown. The cast to F? cannot fail,
     * because lastOrNull only yields an F or null.
     */
    private inline fun <reified F> shown() = main.supportFragmentManager.fragments.lastOrNull { it is F && it.view != null } as F?

    /** Opens the networking menu from More's avatar. */
    private fun openNetworking(): View {
        TestSupport.tab<More>(main, R.id.tab_more).requireView().findViewById<View>(R.id.userimage).performClick()
        // The click only starts a fragment transaction, so this waits for the Networking fragment
        // to be attached with a view before returning it.
        TestSupport.idleUntil { shown<Networking>() != null }
        return shown<Networking>()!!.requireView()
    }

    /** J30: a logged-in user lists the other public users, calls one, and opens the card with company and job title. */
    @Test
    fun networkListsOtherUsersAndOpensTheirCard() {
        // Logging in before opening the list means the list is fetched for a user with a session;
        // the guest test shows the other outcome.
        TestSupport.answer { App.getInstance().backOffice.loginUser(it, JsonObject().apply {
            addProperty("email", "rita@event.example"); addProperty("password", "rita1234"); addProperty("loginType", "custom") }) }
        openNetworking().findViewById<View>(R.id.rede).performClick()
        // The list loads asynchronously, and the ?: 0 covers the time before the fragment or its
        // adapter exists.
        TestSupport.idleUntil { (shown<NetworkingList>()?.listAdapter?.count ?: 0) > 0 }
        val list = shown<NetworkingList>()!!.listView
        // Names come from every adapter item, not just the laid-out rows, so the checks do not
        // depend on how many rows are visible.
        val users = (0 until list.adapter.count).map { (list.adapter.getItem(it) as User).name }
        assertTrue("João" in users)
        // The logged-in user's own entry must be left out of the list.
        assertFalse("Rita" in users)
        // The row is built straight from the adapter with no recycled view, so its buttons carry
        // the listeners for that user's position.
        val row = list.adapter.getView(users.indexOf("João"), null, list)

        row.findViewById<View>(R.id.call_bt).performClick()
        // The call button starts an activity whose data is a tel: URI with the user's phone
        // number.
        assertEquals("tel:+351920000000", shadowOf(main).nextStartedActivity.dataString)
        row.findViewById<View>(R.id.perfis_bt).performClick()
        TestSupport.idleUntil { shown<UserDetail>() != null }
        val card = shown<UserDetail>()!!.requireView()
        // The expected values follow the order of the view ids: name, company, job title, email,
        // phone.
        assertEquals(listOf("João", "Palco Lda", "Produtor", "joao@evento.pt", "+351920000000"),
                listOf(R.id.username, R.id.empresa, R.id.cargo, R.id.email, R.id.phoneNumber).map { card.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun networkAsksGuestsToLogIn() {
        // With no login done, this click shows a dialog instead of opening the list.
        openNetworking().findViewById<View>(R.id.rede).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.no_login), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shown<NetworkingList>() == null)
    }

    /** J30: the QR button opens the scanner; a scanned vCard is shown and added to the contacts. */
    @Test
    fun qrReaderShowsAScannedCardAndAddsTheContact() {
        // Granting camera and storage up front lets the QR button start the reader directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openNetworking().findViewById<View>(R.id.qrcode).performClick()
        val scan = shadowOf(main).nextStartedActivity
        // Only the started intent's target class is checked; the reader activity is then built
        // from that same intent.
        assertEquals(QRreader::class.java.name, scan.component!!.className)

        val reader = Robolectric.buildActivity(QRreader::class.java, scan).setup().get()
        // Handing the result straight to handleResult skips the camera. The vCard's N field holds
        // two parts separated by a semicolon, and the dialog's name shows only the first, "Silva".
        reader.handleResult(Result("BEGIN:VCARD\nVERSION:3.0\nN:Silva;Ana\nORG:Palco Lda\nTITLE:Produtora\n" +
                "TEL:+351930000001\nEMAIL:ana@evento.pt\nEND:VCARD", null, null, BarcodeFormat.QR_CODE))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Silva", dialog.findViewById<TextView>(R.id.username)!!.text.toString())
        assertEquals("Produtora", dialog.findViewById<TextView>(R.id.cargo)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the positive button run, including
        // starting the contact insert.
        shadowOf(Looper.getMainLooper()).idle()
        // The insert is started for a result, so it is read from nextStartedActivityForResult
        // rather than nextStartedActivity.
        val add = shadowOf(reader).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.action)
        // The vCard's ORG, TITLE, TEL and EMAIL fields map onto the insert intent's company, job
        // title, phone and email extras.
        assertEquals(listOf("Silva", "Palco Lda", "Produtora", "+351930000001", "ana@evento.pt"), listOf(ContactsContract.Intents.Insert.NAME,
                ContactsContract.Intents.Insert.COMPANY, ContactsContract.Intents.Insert.JOB_TITLE, ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.EMAIL).map { add.getStringExtra(it) })
        // After handing the contact to the insert screen, the reader finishes itself.
        assertTrue(reader.isFinishing)
    }

    @Test
    fun qrReaderRefusesACodeThatIsNoCard() {
        // An empty Intent is enough to start the reader here, since this test does not come from
        // the networking menu.
        val reader = Robolectric.buildActivity(QRreader::class.java, Intent()).setup().get()
        // A plain URL is no vCard, so the reader shows the invalid-code dialog instead of a card.
        reader.handleResult(Result("https://event.example", null, null, BarcodeFormat.QR_CODE))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.invalid_qr_code), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Tapping the neutral button and idling the looper leads the reader to finish.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reader.isFinishing)
    }
}
