/*
 * Checks login, registration, password recovery, profile editing and logout of UserProfile inside
 * MainActivity under Robolectric, against the back office that TestSupport starts. Google and
 * Facebook sign-ins are driven by catching the activity the app starts for a result and feeding
 * back a result built the way each SDK builds it, while FacebookGraphMe answers the Graph /me
 * request locally. Outcomes are read from the views of the fragment tagged "UserProfile" and from
 * App's preferences, where keys such as UserId, GUID, Email and ProfilePicture hold the logged-in
 * account. Every server round trip finishes later on the main looper, so helpers and tests wait
 * with TestSupport.idleUntil rather than asserting at once.
 */
package pt.aldalor.sam_brasil.user_profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import java.io.File
import java.io.FileOutputStream

/** Facebook's Graph API can't be reached here: /me answers, as the SDK delivers it, for the account that logged in. */
@Implements(GraphRequest::class)
class FacebookGraphMe {
    /**
     * The GraphRequest this shadow stands in for; its callback receives the fixed response.
     */
    @RealObject
    lateinit var request: GraphRequest

    /**
     * Replaces the network call: it builds the /me JSON and posts the callback to the main looper,
     * so the response arrives later, as an asynchronous one would, rather than inside
     * executeAsync. It returns null because no task is created.
     */
    @Implementation
    fun executeAsync(): GraphRequestAsyncTask? {
        // The id matches the token's user id fb7 in the Facebook test; the stored picture URL is
        // built from it.
        val me = JSONObject().put("id", "fb7").put("name", "Ana Facebook").put("email", "ana.fb@evento.pt")
        Handler(Looper.getMainLooper()).post { request.callback?.onCompleted(GraphResponse(request, null, me.toString(), me)) }
        return null
    }
}

/**
 * The Config line installs FacebookGraphMe for every test in the class, so Facebook logins in
 * these tests never reach the Graph API.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FacebookGraphMe::class])
class UserTest {
    private lateinit var main: MainActivity
    /**
     * Read from App on each use; -1 as the UserId default is what the tests take as logged out.
     */
    private val prefs get() = App.getInstance().preferences

    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Looked up by tag, so it is null while no profile fragment is attached; the nullable cast
     * keeps that null.
     */
    private fun shownProfile() = main.supportFragmentManager.findFragmentByTag("UserProfile") as UserProfile?

    /** Opens the profile as More's login button does. */
    private fun openProfile(): View {
        main.performTransaction(UserProfile())
        // The transaction and view creation finish later, so this waits until the profile's view
        // exists.
        TestSupport.idleUntil { shownProfile()?.view != null }
        return shownProfile()!!.requireView()
    }

    /** Waits for the logged-in profile of name, which every login and register opens. */
    private fun profileOf(name: String): View {
        // Matching the username text, not just the view, waits past the login form and past stale
        // data until this account's profile is shown.
        TestSupport.idleUntil { shownProfile()?.view?.findViewById<TextView>(R.id.username)?.text?.toString() == name }
        return shownProfile()!!.requireView()
    }

    /**
     * Each pair is a view id and its text; fields not named keep their current text, which the
     * register test relies on when it changes only the e-mail.
     */
    private fun fill(v: View, vararg fields: Pair<Int, String>) = fields.forEach { v.findViewById<EditText>(it.first).setText(it.second) }

    /** J27: e-mail and password log in (the password shows while pressed); the profile shows the account. */
    @Test
    fun logInWithEmailAndPassword() {
        val v = openProfile()
        val pw = v.findViewById<EditText>(R.id.form_password)
        val toggle = v.findViewById<View>(R.id.show_hide_pw)
        // ACTION_DOWN on the toggle shows the password as plain text, and ACTION_UP hides it
        // again; each state is checked by the type of transformation method.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(pw.transformationMethod is HideReturnsTransformationMethod)
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(pw.transformationMethod is PasswordTransformationMethod)

        fill(v, R.id.form_email to "joao@evento.pt", R.id.form_password to "joao1234")
        v.findViewById<View>(R.id.submit).performClick()
        val p = profileOf("João")
        assertEquals(main.getString(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
        assertEquals("joao@evento.pt", p.findViewById<TextView>(R.id.email).text.toString())
        assertEquals("+351920000000", p.findViewById<TextView>(R.id.phoneNumber).text.toString())
        assertEquals(main.getString(R.string.yes), p.findViewById<TextView>(R.id.traceStatus).text.toString())
        assertNotNull(p.findViewById<ImageView>(R.id.qr_code).drawable)
        // A successful login stores the account's back-office id and GUID, and a ProfilePicture
        // path ending in the server's file name.
        assertEquals(2, prefs.getInt("UserId", -1))
        assertEquals("5b1d7e2f-guid-joao", prefs.getString("GUID", null))
        assertTrue(prefs.getString("ProfilePicture", "")!!.endsWith("/files/blue.png"))
    }

    @Test
    fun loginTellsWhyItWasRefused() {
        val v = openProfile()
        val error = v.findViewById<TextView>(R.id.error)
        // Cases in order: malformed e-mail, empty password, wrong password, unknown account; each
        // must put its own string in the error view.
        for ((email, password, message) in listOf(Triple("joao@evento", "x", R.string.invalid_email),
                Triple("joao@evento.pt", "", R.string.no_password), Triple("joao@evento.pt", "errada", R.string.invalid_password),
                Triple("ninguem@evento.pt", "x", R.string.dados_invalidos))) {
            fill(v, R.id.form_email to email, R.id.form_password to password)
            v.findViewById<View>(R.id.submit).performClick()
            TestSupport.idleUntil { error.text.toString() == main.getString(message) }
        }
        // None of the refused attempts stored a user id.
        assertEquals(-1, prefs.getInt("UserId", -1))
    }

    /** J27: Google hands over to its sign-in screen; the account it returns logs in. */
    @Test
    fun googleSignInLogsInWithTheAccountGoogleReturns() {
        openProfile().findViewById<View>(R.id.google_login).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, started.intent.component!!.className)

        // The signed-in account as the SDK builds it (id, token, e-mail, name, given/family name, photo, expiry, ...).
        val account = GoogleSignInAccount.zaa("g7", null, "ana.google@evento.pt", "Ana Google", null, null,
                Uri.parse("https://photos.example/ana.png"), 0L, "g7", emptySet<com.google.android.gms.common.api.Scope>())
        // receiveResult delivers the account to the activity that made the recorded request, as
        // Google's sign-in screen would on success.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        profileOf("Ana Google")
        assertEquals("ana.google@evento.pt", prefs.getString("Email", null))
        // The account's photo URL is stored unchanged as ProfilePicture.
        assertEquals("https://photos.example/ana.png", prefs.getString("ProfilePicture", null))
    }

    /** A Google account without a display name logs in too. */
    @Test
    fun googleAccountWithoutANameLogsIn() {
        openProfile().findViewById<View>(R.id.google_login).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa("g8", null, "sem.nome@evento.pt", null, null, null, null, 0L, "g8",
                emptySet<com.google.android.gms.common.api.Scope>())
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Without a display name there is no username for profileOf to match, so the test waits on
        // the stored e-mail instead.
        TestSupport.idleUntil { prefs.getString("Email", null) == "sem.nome@evento.pt" }
    }

    /** J27: Facebook hands over to its login screen; its token and the account's /me log in. */
    @Test
    fun facebookLoginLogsInWithTheAccountFacebookReturns() {
        openProfile().findViewById<View>(R.id.fb_login).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)

        // What FacebookActivity returns: the login request it was given, granted with a token.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // Token for user fb7 with the public_profile and email permissions, under the SDK's own
        // application id.
        val token = AccessToken("t", FacebookSdk.getApplicationId(), "fb7", listOf("public_profile", "email"), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null)
        // createTokenResult is not public, so it is found by reflection, made accessible and
        // invoked as a static method with a null receiver.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult",
                request.javaClass, AccessToken::class.java).apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        profileOf("Ana Facebook")
        assertEquals("ana.fb@evento.pt", prefs.getString("Email", null))
        // The picture URL is built from the Graph id fb7 with a 500 by 500 size.
        assertEquals("https://graph.facebook.com/fb7/picture?height=500&width=500", prefs.getString("ProfilePicture", null))
    }

    /** J27: an unknown e-mail keeps the dialog open; a known one gets the recovery and closes it. */
    @Test
    fun forgotPasswordSendsTheRecoveryToKnownEmails() {
        openProfile().findViewById<View>(R.id.forgot_password).performClick()
        // The dialog appears in a posted step, so the main looper is drained before reading it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(R.id.edit_text)
        field.setText("ninguem@evento.pt")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.forgot_password_no_account) }
        // An unknown address leaves the dialog open so the e-mail can be corrected.
        assertTrue(dialog.isShowing)
        field.setText("joao@evento.pt")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { !dialog.isShowing }
        assertEquals(main.getString(R.string.forgot_password_success), ShadowToast.getTextOfLatestToast())
    }

    /** J28: register from the login screen; a taken e-mail is refused, a new one opens its profile. */
    @Test
    fun registerRefusesATakenEmailAndLogsTheNewUserIn() {
        openProfile().findViewById<View>(R.id.register).performClick()
        TestSupport.idleUntil { main.supportFragmentManager.fragments.any { it is UserRegister && it.view != null } }
        val r = main.supportFragmentManager.fragments.first { it is UserRegister }.requireView()
        val error = r.findViewById<TextView>(R.id.error)
        // Cases: a two-letter name, a five-character password and an e-mail already registered;
        // each must show its own error. The lists are untyped, so each element is cast back where
        // it is used.
        for ((name, email, password, message) in listOf(listOf("Bi", "bia@evento.pt", "segredo1", R.string.name_minimum),
                listOf("Bia", "bia@evento.pt", "abc12", R.string.password_minimum),
                listOf("Bia", "joao@evento.pt", "segredo1", R.string.email_already_exists))) {
            fill(r, R.id.form_username to name as String, R.id.form_email to email as String, R.id.form_password to password as String)
            r.findViewById<View>(R.id.submit).performClick()
            TestSupport.idleUntil { error.text.toString() == main.getString(message as Int) }
        }
        // nanoTime makes the address new on every run, so repeated runs against the same back
        // office are not refused as taken.
        val email = "bia${System.nanoTime()}@evento.pt"
        // Only the e-mail changes; the name and password stay from the last case, which were
        // valid.
        fill(r, R.id.form_email to email)
        r.findViewById<View>(R.id.submit).performClick()
        profileOf("Bia")
        assertEquals(main.getString(R.string.login_registado), ShadowToast.getTextOfLatestToast())
        assertEquals(email, prefs.getString("Email", null))
    }

    /** J29: the logged-in profile edits its details, changes its photo from the gallery and logs out. */
    @Test
    fun profileEditsChangesPhotoAndLogsOut() {
        val email = "rui${System.nanoTime()}@evento.pt"
        // The account is created straight through registerUser; waiting for its profile then
        // confirms that this registration left it logged in.
        TestSupport.answer { App.getInstance().backOffice.registerUser(it, JsonObject().apply {
            addProperty("name", "Rui"); addProperty("email", email); addProperty("password", "segredo1"); addProperty("loginType", "custom") }) }
        openProfile()
        var p = profileOf("Rui")
        // Back while editing ends the editing and keeps the profile.
        p.findViewById<Button>(R.id.editInfo).performClick()
        // Back while editing must close the edit fields, leaving usernameEdit gone, without
        // leaving the profile.
        main.onBackPressed()
        assertEquals(View.GONE, shownProfile()!!.requireView().findViewById<View>(R.id.usernameEdit).visibility)
        p.findViewById<Button>(R.id.editInfo).performClick()
        fill(p, R.id.usernameEdit to "Rui Costa", R.id.phoneNumberEdit to "+351930000000")
        // While editing, the logout button saves the edits; afterwards its label returns to the
        // logout text.
        p.findViewById<Button>(R.id.logout).performClick()
        TestSupport.idleUntil { prefs.getString("Username", null) == "Rui Costa" }
        assertEquals("Rui Costa", p.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("+351930000000", prefs.getString("Phone", null))
        assertEquals(main.getString(R.string.logout), p.findViewById<Button>(R.id.logout).text.toString())

        // Permissions are granted up front so the photo choice goes straight to the chooser
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        p.findViewById<View>(R.id.browse_photo).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val photo = File(main.cacheDir, "photo.png")
        // A real 40 by 30 PNG is written to the cache so the URI returned as the pick points to a
        // decodable image.
        FileOutputStream(photo).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val before = prefs.getString("ProfilePicture", null)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.photo_updated) }
        // Only a change of ProfilePicture is checked, not its new value.
        assertTrue(prefs.getString("ProfilePicture", null) != before)

        p.findViewById<Button>(R.id.logout).performClick()
        // After logout the login form returns, detected by its submit button.
        TestSupport.idleUntil { shownProfile()?.view?.findViewById<View>(R.id.submit) != null }
        assertEquals(-1, prefs.getInt("UserId", -1))
        assertEquals(main.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun profileOfAUserTheBackOfficeNoLongerHasLogsOut() {
        // Stores a login for a user id the back office does not have; opening the profile must
        // clear it, leaving UserId at -1.
        prefs.edit().putInt("UserId", 99999).putString("GUID", "gone").putString("Username", "Gone").apply()
        openProfile()
        TestSupport.idleUntil { shownProfile()?.view?.findViewById<View>(R.id.submit) != null }
        assertEquals(-1, prefs.getInt("UserId", -1))
    }
}
