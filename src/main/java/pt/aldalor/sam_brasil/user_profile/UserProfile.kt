/*
 * Shows either a login screen or the signed-in user's profile, choosing the layout by whether a
 * UserId is stored in shared preferences. Google sign-in, Facebook login and email/password login
 * all build the same JSON body in getUserJson and send it through backOffice.loginUser, with
 * listener classes that receive this fragment and report back to it. The signed-in layout is
 * filled from preferences, shows a vCard QR code, and switches between view and edit modes through
 * editInfo and goBack, with updateUser sending the changes. Photo changes come from camera or
 * gallery intents, are decoded in onActivityResult and are handed to ChangeUserPhotoTask. The
 * GoogleApiClient is connected in onStart and disconnected in onStop, and both location lookups
 * and Google sign-out depend on it.
 */
package pt.aldalor.sam_brasil.user_profile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.WebviewSimple

/**
 * Implements the GoogleApiClient connection callbacks so the client built in onCreate reports
 * connection success, suspension and failure to this fragment.
 */
class UserProfile : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Taken from App.instance in onCreate and read throughout for the stored session and profile
     * fields (UserId, GUID, Username, Email, Phone, ProfilePicture, IsPublic).
     */
    internal lateinit var preferences: SharedPreferences
    /**
     * Inflated in onCreateView as either the logged-in or the login layout; every findViewById in
     * the other methods goes through it, so they only work after onCreateView and only for IDs
     * present in the layout chosen there.
     */
    internal lateinit var rootView: View

    /**
     * Created at the end of onCreateView, so the enableDisableLoginsButton calls made earlier in
     * that method show no dialog the first time the view is built.
     */
    internal var loadingBar: ProgressDialog? = null
    private lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Cached device location, looked up lazily and at most once while it stays null, then reused
     * by both registration and login.
     */
    private var mLastLocation: Location? = null
    /**
     * Created in setFacebookCallback; onActivityResult forwards Facebook request codes to it.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * MediaStore row created by takeAPhoto; it is read when the camera result arrives and its file
     * is deleted in onDestroyView.
     */
    private var uri: Uri? = null

    /**
     * Builds the Google sign-in options and the API client once per fragment instance; the client
     * is only connected later, in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = App.instance.preferences

        // Requesting the ID token and email makes the returned account carry the fields that
        // handleGoogleSignInResult passes to loginSocial.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id))
            .requestEmail()
            .build()

        mGoogleApiClient =
            GoogleApiClient.Builder(requireActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .build()

        // Registers the Facebook result callback before any login button can be tapped, so the
        // result forwarded in onActivityResult has somewhere to go.
        setFacebookCallback()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately saves no fragment state
    }


    /**
     * Picks the layout from the stored UserId: the profile layout plus a session check with the
     * server, or the login form with its click handlers.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Pairs with the Exit event sent in onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))


        // A UserId of -1, which is also the default when the key is missing, means no one is
        // signed in.
        if (preferences.getInt("UserId", -1) != -1) {

            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)

            enableDisableLoginsButton(rootView, false)
            // SessionCheckListener receives this fragment so it can update or reset the screen
            // when the getUser response arrives.
            val listener = SessionCheckListener(this)

            // The user is identified by a hash built from the stored UserId (as a string) and
            // GUID, not by sending them directly.
            App.instance.backOffice.getUser(
                listener, Utils.hashGenerator(
                    App.instance.preferences.getInt(
                        "UserId", -1
                    ).toString(), App.instance.preferences.getString("GUID", null)
                )
            )

            // Fills the fields from preferences right away, without waiting for the getUser
            // response.
            setupSignedLayout(rootView)

            val title = getString(R.string.perfil)
            Utils.navigationBar(rootView, title, requireActivity())
            val toolbar = rootView.findViewById<LinearLayout>(R.id.toolbar)
            toolbar.setBackgroundColor(resources.getColor(R.color.white))

        } else {

            rootView = inflater.inflate(R.layout.userprofile_login, container, false)

            // Dismisses any loading dialog still showing and hides the keyboard.
            enableDisableLoginsButton(rootView, true)

            val loginGoogle = rootView.findViewById<View>(R.id.google_login)
            loginGoogle.setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap(
                        "LoginSubmission", GOOGLE_PLUS_LOGIN_TYPE
                    )
                )

                // Shows the non-cancelable loading dialog, which blocks further taps until
                // onActivityResult dismisses it.
                enableDisableLoginsButton(rootView, false)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // The result comes back to onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            val loginFB = rootView.findViewById<View>(R.id.fb_login)
            loginFB.setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap(
                        "LoginSubmission", FACEBOOK_LOGIN_TYPE
                    )
                )
                enableDisableLoginsButton(rootView, false)
                // The Facebook result reaches onActivityResult, is forwarded to callbackManager
                // and then to UserProfileFacebookCallback.
                LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    listOf("public_profile", "email")
                )
            }

            val pw = rootView.findViewById<EditText>(R.id.form_password)
            val togglePW = rootView.findViewById<View>(R.id.show_hide_pw)
            togglePW.setOnTouchListener(PasswordVisibilityTouchListener(pw))

            val loginButton = rootView.findViewById<View>(R.id.submit)
            loginButton.setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap(
                        "LoginSubmission", CUSTOM_LOGIN_TYPE
                    )
                )

                // Validation runs first, and a network call is made only if all checks pass.
                checkLoginInput()
            }

            val register = rootView.findViewById<View>(R.id.register)
            register.setOnClickListener { goToRegisterScreen() }

            val forgot = rootView.findViewById<View>(R.id.forgot_password)
            // The listener gets this fragment so it can reach its views and methods.
            forgot.setOnClickListener(ForgotPasswordClickListener(this))

            val privatePolicy = rootView.findViewById<View>(R.id.private_policy)
            privatePolicy.setOnClickListener {
                val activity = requireActivity()

                // Opens the policy page only when online; otherwise only a toast is shown.
                if (Utils.isOnline(activity)) {
                    val b = Bundle()
                    b.putString("INFO_THEME", getString(R.string.private_policy))

                    // A server-provided URL stored in preferences is used when present; a missing
                    // key reads as "" and falls back to the built-in address.
                    if (preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "") {
                        b.putString(
                            "URL",
                            preferences.getString("PARAMS_POLITICAPRIVACIDADE", "")
                        )
                    } else {
                        b.putString(
                            "URL",
                            "https://storage.example/privacy/privacy_policy.html"
                        )
                    }

                    // The web view fragment reads INFO_THEME and URL from its arguments and is
                    // pushed by MainActivity, so the host activity must be a MainActivity.
                    val wvs = WebviewSimple()
                    wvs.arguments = b
                    (this.activity as MainActivity).performTransaction(wvs)
                } else {
                    Toast.makeText(
                        this.activity,
                        getString(R.string.need_internet),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

            val title = getString(R.string.login_label)
            Utils.navigationBar(rootView, title, requireActivity())
        }

        // Cleared on every view creation, in both branches.
        preferences.edit()
            .putBoolean("FIRST_TIME", false)
            .apply()

        // The dialog is indeterminate and cannot be dismissed by the user; only
        // enableDisableLoginsButton(…, true) closes it.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        return rootView
    }

    /**
     * Hides the keyboard. With false it shows the loading dialog, with true it dismisses it if it
     * is showing. The dialog is untouched while loadingBar is still null.
     */
    fun enableDisableLoginsButton(rootView: View?, toEnabled: Boolean) {
        Utils.hideKeyboard(requireActivity())
        loadingBar?.let {
            if (!toEnabled) {
                it.show()
                // Replaces the default progress content with the wait layout every time the dialog
                // is shown.
                it.setContentView(R.layout.wait)
            } else {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    /**
     * Checks the form in a fixed order: connectivity, then email format, then password. For
     * example, offline with a bad email shows only the no_internet message, because only the first
     * failing check sets the text.
     */
    private fun checkLoginInput() {
        val email =
            (rootView.findViewById<View>(R.id.form_email) as TextView).text.toString()
        val password =
            (rootView.findViewById<View>(R.id.form_password) as TextView).text.toString()
        val errorMessage = rootView.findViewById<TextView>(R.id.error)

        if (Utils.isOnline(requireActivity()) && Utils.validEmail(email) && password.length > 0) {
            loginCustom(email, password, errorMessage, rootView)
        } else {
            if (!Utils.isOnline(requireActivity())) {
                errorMessage.text = getString(R.string.no_internet)
            } else if (!Utils.validEmail(email)) {
                errorMessage.text = getString(R.string.invalid_email)
            } else if (password.length == 0) {
                errorMessage.text = getString(R.string.no_password)
            }
            // Made visible in every failure case; loginCustom hides it again when a new attempt
            // starts.
            errorMessage.visibility = View.VISIBLE

        }
    }

    /**
     * Starts registration and passes the known location as "Lat"/"Long" strings. When no location
     * is available, UserRegister gets no arguments at all.
     */
    private fun goToRegisterScreen() {

        // Tries to fill the cache only when it is empty and fine location permission is granted;
        // getLastLocation may still return null.
        if (mLastLocation == null && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mLastLocation =
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }

        val userRegister = UserRegister()

        if (mLastLocation != null) {
            val b = Bundle()
            b.putString("Lat", mLastLocation!!.latitude.toString())
            b.putString("Long", mLastLocation!!.longitude.toString())
            userRegister.arguments = b
        }

        Utils.createFragment(this, userRegister)
    }

    /**
     * Builds the login body shared by every login path. socialNetwork is true for any loginType
     * other than "custom". With SDK 33 and versionCode 12, appVersion ends with "| API 33 | Code
     * version 12".
     */
    private fun getUserJson(
        email: String?,
        password: String?,
        loginType: String?,
        username: String?,
        img: String?
    ): JsonObject {
        val user = JsonObject()
        // Any exception is printed and the object is returned with whatever properties were added
        // before the failure.
        try {
            user.addProperty("name", username)
            user.addProperty("email", email)
            user.addProperty("password", password)
            // The push token is whatever was stored under NotificationCode, or null if nothing was
            // stored.
            user.addProperty("deviceToken", preferences.getString("NotificationCode", null))
            user.addProperty("picture", img)
            user.addProperty("deviceType", "android")
            user.addProperty("socialNetwork", loginType != CUSTOM_LOGIN_TYPE)
            user.addProperty("loginType", loginType)
            user.addProperty("appVersion", device + " | " + androidVersion + " | " + getVersionCode(requireActivity()))
            // Latitude and longitude are added only when a location could be obtained.
            putCoordinatesIfExists(user)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return user
    }

    /**
     * Login for social accounts: the fixed PASSWORD constant is sent as the password, and the
     * error view is hidden but loaded with dados_invalidos so that text is in place if it is shown
     * later.
     */
    fun loginSocial(email: String?, loginType: String?, username: String?, img: String?) {
        val errorMessage = rootView.findViewById<TextView>(R.id.error)
        errorMessage.visibility = View.INVISIBLE
        errorMessage.text = getString(R.string.dados_invalidos)
        val user = getUserJson(email, PASSWORD, loginType, username, img)
        val listener = LoginSocialListener(this)
        App.instance.backOffice.loginUser(listener, user)
    }

    /**
     * Email/password login: shows the loading dialog, sends "android" as the name and an empty
     * picture, and gives LoginCustomListener the error view and root view so it can report the
     * outcome.
     */
    private fun loginCustom(
        email: String,
        password: String,
        errorMessage: TextView,
        rootView: View
    ) {
        enableDisableLoginsButton(rootView, false)
        errorMessage.visibility = View.INVISIBLE
        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "")
        val listener = LoginCustomListener(
            this,
            errorMessage,
            rootView
        )
        App.instance.backOffice.loginUser(listener, user)
    }

    /**
     * Adds coordinates to the login body using the same lazy location lookup as
     * goToRegisterScreen; hasPermission is only logged.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        val hasPermission =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "Permissao de localização: $hasPermission")

        if (mLastLocation == null && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mLastLocation =
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }

        if (mLastLocation != null) {
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    /**
     * Wires the profile screen. The logout button also acts as "done" and the edit button also
     * acts as "cancel"; each handler decides which role is active by comparing the button's
     * current text with the strings that editInfo and goBack set.
     */
    fun setupSignedLayout(view: View) {
        val logout = rootView.findViewById<Button>(R.id.logout)
        logout.setOnClickListener {
            if (logout.text == getString(R.string.concluir)) {
                editInfo(false)
            } else {
                Logout()
            }
        }
        val editInfo = view.findViewById<Button>(R.id.editInfo)
        editInfo.setOnClickListener {
            if (editInfo.text == getString(R.string.edit_information)) {
                editInfo(true)
            } else {
                goBack()
            }
        }

        val username = view.findViewById<TextView>(R.id.username)
        val editUsername = view.findViewById<TextView>(R.id.usernameEdit)
        val nameProf = preferences.getString("Username", "")

        // The layout's own text is replaced only when the stored value is non-empty; a missing key
        // reads as "" and leaves the layout text as it is.
        if (!nameProf!!.isEmpty()) {
            username.text = nameProf
            editUsername.text = nameProf
        }

        val email = view.findViewById<TextView>(R.id.email)
        val editEmail = view.findViewById<TextView>(R.id.emailEdit)
        val emailProf = preferences.getString("Email", "")

        if (!emailProf!!.isEmpty()) {
            email.text = emailProf
            editEmail.text = emailProf
        }

        val phoneNumber = view.findViewById<TextView>(R.id.phoneNumber)
        val editPhoneNumber = view.findViewById<TextView>(R.id.phoneNumberEdit)
        val phoneNumberProf = preferences.getString("Phone", "")

        if (!phoneNumberProf!!.isEmpty()) {
            phoneNumber.text = phoneNumberProf
            editPhoneNumber.text = phoneNumberProf
        }

        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceSwitchStatus = rootView.findViewById<Switch>(R.id.traceSwitchEdit)
        // IsPublic defaults to true when it has never been stored.
        traceSwitchStatus.isChecked = preferences.getBoolean("IsPublic", true)

        // With HAS_NETWORKING, view mode shows the yes/no trace row and hides the switch. Without
        // it, both are hidden; editInfo follows the same rule in edit mode.
        if (BuildConfig.HAS_NETWORKING) {
            val traceStatus = rootView.findViewById<TextView>(R.id.traceStatus)

            if (preferences.getBoolean("IsPublic", true)) {
                traceStatus.text = getString(R.string.yes)
            } else {
                traceStatus.text = getString(R.string.no)
            }

            traceStatusLayout.visibility = View.VISIBLE
            traceSwitchStatus.visibility = View.GONE
        } else {
            traceStatusLayout.visibility = View.GONE
            traceSwitchStatus.visibility = View.GONE
        }

        val userPhoto = view.findViewById<ImageView>(R.id.userphoto)
        val editUserPhoto = view.findViewById<ImageView>(R.id.userphoto_edit)
        // Shows the template image until Glide finishes its asynchronous load.
        userPhoto.setImageResource(R.drawable.login_template)
        fetchUserPicture(userPhoto)
        fetchUserPicture(editUserPhoto)

        val browsePhoto = rootView.findViewById<FrameLayout>(R.id.browse_photo)
        browsePhoto.setOnClickListener {
            photoPickMethodDialog()
        }
        val vCARD = "BEGIN:VCARD\n" +
                "VERSION:3.0\n" +
                "N:" + username.text.toString() + "\n" +

                "TEL:" + phoneNumber.text.toString() + "\n" +
                "EMAIL:" + email.text.toString() + "\n" +
                "END:VCARD"

        val qrCode = view.findViewById<ImageView>(R.id.qr_code)
        try {
            // If encoding fails, the exception is printed and the QR view stays empty.
            val bitmap = Utils.createQRCode(vCARD, requireActivity())
            qrCode.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    /**
     * Item 0 takes a photo and item 1 picks from the gallery. The permission request codes 11 and
     * 12 are the ones onRequestPermissionsResult checks to resume the same action once access is
     * granted.
     */
    private fun photoPickMethodDialog() {
        val listenerDialog =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> if (Utils.checkPhotoPermissions(
                            this@UserProfile,
                            11
                        )
                    ) takeAPhoto()
                    1 -> if (Utils.checkPhotoPermissions(
                            this@UserProfile,
                            12
                        )
                    ) chooseFromGallery()
                }
                dialog.dismiss()
            }

        val options: Array<CharSequence> =
            arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_gallery))
        val builder = AlertDialog.Builder(requireActivity())
        builder.setItems(options, listenerDialog).show()
    }

    /**
     * The chosen image returns to onActivityResult under IMAGE_FROM_GALLERY.
     */
    private fun chooseFromGallery() {
        val pickImageIntent = Intent(Intent.ACTION_PICK)
        pickImageIntent.type = "image/*"
        startActivityForResult(pickImageIntent, IMAGE_FROM_GALLERY)
    }

    /**
     * With true, switches the profile into edit mode. With false, validates the edits and submits
     * them. For example, a name of "Al " trims to 2 characters, fails the minimum of 3, shows a
     * toast and stays in edit mode.
     */
    private fun editInfo(isEdit: Boolean) {
        val editInfo = rootView.findViewById<Button>(R.id.editInfo)
        val logout = rootView.findViewById<Button>(R.id.logout)
        val userPhoto = rootView.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView.findViewById<ImageView>(R.id.userphoto_edit)
        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)
        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)
        val traceStatus = rootView.findViewById<TextView>(R.id.traceStatus)

        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceSwitch = rootView.findViewById<Switch>(R.id.traceSwitchEdit)

        if (isEdit) {
            if (BuildConfig.HAS_NETWORKING) {
                traceStatusLayout.visibility = View.GONE
                traceSwitch.visibility = View.VISIBLE
            } else {
                traceStatusLayout.visibility = View.GONE
                traceSwitch.visibility = View.GONE
            }

            username.visibility = View.GONE
            usernameEdit.visibility = View.VISIBLE
            email.visibility = View.GONE
            emailEdit.visibility = View.VISIBLE
            phoneNumber.visibility = View.GONE
            phoneNumberEdit.visibility = View.VISIBLE
            userPhoto.visibility = View.GONE
            userPhotoEdit.visibility = View.VISIBLE
            editInfo.text = resources.getString(R.string.cancelar)
            logout.text = resources.getString(R.string.concluir)

            // Marks the edit mode in preferences; goBack clears the flag.
            preferences.edit()
                .putBoolean("EDITING_PROFILE", true)
                .apply()

        } else {
            if (usernameEdit.text.toString().trim().length < 3) {
                Toast.makeText(activity, getString(R.string.name_minimum), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            if (emailEdit.text.toString()
                    .trim().isEmpty() || !Utils.validEmail(
                    emailEdit.text.toString().trim())
            ) {
                Toast.makeText(activity, getText(R.string.invalid_email), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            // Edit mode is not left here; the update callback receives every view so it can
            // restore them once the server answers.
            updateUser(
                editInfo,
                logout,
                userPhoto,
                userPhotoEdit,
                username,
                usernameEdit,
                email,
                emailEdit,
                phoneNumber,
                phoneNumberEdit,
                traceStatus,
                traceStatusLayout,
                traceSwitch
            )

        }
    }

    /**
     * Shows the loading dialog and sends the edited name, email and phone. PICTURE is the stored
     * ProfilePicture value, not the edit image. IS_PUBLIC is false when no switch is passed,
     * otherwise the switch state. The response is handled by UserProfileUpdateUserCallback.
     */
    fun updateUser(
        editInfo: Button,
        logout: Button,
        userPhoto: ImageView,
        userPhotoEdit: ImageView,
        username: TextView,
        usernameEdit: EditText,
        email: TextView,
        emailEdit: EditText,
        phoneNumber: TextView,
        phoneNumberEdit: EditText,
        traceStatus: TextView,
        traceStatusLayout: LinearLayout,
        traceSwitchStatus: Switch?
    ) {
        enableDisableLoginsButton(rootView, false)
        val user = JsonObject()

        try {
            user.addProperty("Email", emailEdit.text.toString())
            user.addProperty("Name", usernameEdit.text.toString())
            user.addProperty("Employee_ID", 67)
            user.addProperty("PICTURE", preferences.getString("ProfilePicture", null))
            user.addProperty("PHONE", phoneNumberEdit.text.toString())

            if (traceSwitchStatus == null) {
                user.addProperty("IS_PUBLIC", false)
            } else {
                user.addProperty("IS_PUBLIC", traceSwitchStatus.isChecked)
            }

            val listener = UserProfileUpdateUserCallback(
                this,
                traceStatusLayout,
                traceSwitchStatus!!,
                username,
                usernameEdit,
                email,
                emailEdit,
                phoneNumber,
                phoneNumberEdit,
                userPhoto,
                userPhotoEdit,
                logout,
                editInfo,
                traceStatus
            )

            App.instance.backOffice
                .updateUser(user, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Discards the edits: copies the displayed values back into the edit fields, resets the switch
     * from the stored IsPublic, restores the button texts and the view-mode visibility, and clears
     * EDITING_PROFILE.
     */
    fun goBack() {
        val editInfo = rootView.findViewById<Button>(R.id.editInfo)
        val logout = rootView.findViewById<Button>(R.id.logout)
        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)
        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)
        val traceSwitchStatus = rootView.findViewById<Switch>(R.id.traceSwitchEdit)
        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)

        traceSwitchStatus.isChecked = preferences.getBoolean("IsPublic", true)
        usernameEdit.setText(username.text)
        emailEdit.setText(email.text)
        phoneNumberEdit.setText(phoneNumber.text)
        editInfo.text = resources.getString(R.string.edit_information)
        logout.setText(R.string.logout)

        if (BuildConfig.HAS_NETWORKING) {
            traceSwitchStatus.visibility = View.GONE
            traceStatusLayout.visibility = View.VISIBLE
        } else {
            traceSwitchStatus.visibility = View.GONE
            traceStatusLayout.visibility = View.GONE
        }

        username.visibility = View.VISIBLE
        usernameEdit.visibility = View.GONE
        email.visibility = View.VISIBLE
        emailEdit.visibility = View.GONE
        phoneNumber.visibility = View.VISIBLE
        phoneNumberEdit.visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.userphoto).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(R.id.userphoto_edit).visibility = View.GONE

        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    /**
     * Loads the stored ProfilePicture URL into the given view, cached on disk, cropped to a
     * circle, with the template image as placeholder.
     */
    internal fun fetchUserPicture(userPhoto: ImageView?) {
        val picUrl = preferences.getString("ProfilePicture", "")
        Glide.with(this).load(picUrl)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            ).into(userPhoto!!)
    }

    @Suppress("DEPRECATION")
    override
    /**
     * Dispatches results by request code in order. The gallery branch needs only returned data and
     * ignores resultCode. The camera branch needs RESULT_OK and reads the file behind uri. The
     * Google branch also needs Play services. Facebook codes go to callbackManager.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == IMAGE_FROM_GALLERY -> if (data != null && data.data != null) {
                val uri = data.data
                try {
                    val selectedImage =
                        requireActivity().contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
                    changeUserPhoto(selectedImage)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }

            requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK -> try {
                val path =
                    Utils.getRealPathFromURI(uri!!, requireActivity())
                val selectedImage = BitmapFactory.decodeFile(path)
                changeUserPhoto(selectedImage)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // The availability check may show a resolution dialog and then returns false, so the
            // sign-in result is not read.
            requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(activity) -> {
                val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
                if (result != null && result.isSuccess) {
                    val acct = result.signInAccount
                    handleGoogleSignInResult(acct)
                } else {

                    // A cancelled sign-in only closes the dialog. Any other failure also shows a
                    // toast and signs out of the Google client, so the next attempt starts without
                    // a signed-in account.
                    if (result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                        enableDisableLoginsButton(rootView, true)
                    } else {
                        Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT)
                            .show()
                        enableDisableLoginsButton(rootView, true)

                        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                            .setResultCallback(SignInErrorLogoutCallback)
                    }
                }
            }
            FacebookSdk.isFacebookRequestCode(requestCode) -> {
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // 11 = camera request, 12 = gallery request (see photoPickMethodDialog)
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults)) {
            takeAPhoto()
        } else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults)) {
            chooseFromGallery()
        } else {
            // Reached when request 11 or 12 is denied, and for every other request code delivered
            // to this fragment.
            Toast.makeText(requireActivity(), getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Creates an empty MediaStore image row titled with the app name, "_Photo_" and the current
     * time in milliseconds, and asks the camera to write into it. The row's uri stays in the field
     * for onActivityResult and onDestroyView.
     */
    fun takeAPhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(
            MediaStore.Images.Media.TITLE,
            getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis()
        )
        val activity = requireActivity()
        uri = activity.contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        // The camera is launched only when some activity can handle the capture intent.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Landscape images use the result of rotateBitmap: a 4000x3000 photo has width greater than
     * height, so rotatedImage is sent, while a 3000x4000 photo is sent unchanged. The photo frame
     * is disabled and the loading dialog shown while ChangeUserPhotoTask runs.
     */
    private fun changeUserPhoto(selectedImage: Bitmap) {
        val browsePhoto = rootView.findViewById<FrameLayout>(R.id.browse_photo)
        val rotatedImage = Utils.rotateBitmap(selectedImage, 0)
        browsePhoto.isEnabled = false
        enableDisableLoginsButton(rootView, false)
        Log.d("BITMAP", " " + selectedImage.width + "/" + selectedImage.height)
        val photo =
            if (selectedImage.width > selectedImage.height) rotatedImage else selectedImage
        ChangeUserPhotoTask(
            this@UserProfile,
            browsePhoto,
            photo
        ).execute()
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it first
     * shows the library's error dialog on the given activity, using request code 2404.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity?): Boolean {

        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(requireActivity())
        if (result != ConnectionResult.SUCCESS) {

            if (googleAPI.isUserResolvableError(result)) {

                val dialog = googleAPI.getErrorDialog(activity!!, result, 2404)
                dialog!!.show()

            }

            return false
        }

        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)

        return true
    }

    /**
     * Takes the display name, email and photo URL (null when there is none) from the account and
     * logs in with type "google+". A null account leads to no login call.
     */
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        if (acct != null) {
            //username
            val name = acct.displayName

            //email
            val email = acct.email

            val img = acct.photoUrl?.toString()

            Log.d(TAG, "---- GOOGLE ----")
            Log.d(TAG, "Nome: " + name)
            Log.d(TAG, "Email: " + email!!)

            this.loginSocial(email, GOOGLE_PLUS_LOGIN_TYPE, name, img)
        }
    }

    /**
     * Uses a single CallbackManager for this fragment; the same instance must receive the
     * forwarded results in onActivityResult.
     */
    private fun setFacebookCallback() {

        // Create a callbackManager to handle the login responses.
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()

        // Register the login result callback
        loginManager.registerCallback(callbackManager!!, UserProfileFacebookCallback(this))
    }


    /**
     * Signs out: notifies the back office, removes the session and profile keys, logs out of
     * Facebook and Google, and rebuilds the screen through updateLayout so the login layout is
     * shown.
     */
    internal fun Logout() {
        App.instance.backOffice.logoutUser(null)

        val editor = preferences.edit()
        editor.remove("UserId")
        editor.remove("Username")
        editor.remove("Email")
        editor.remove("ProfilePicture")
        editor.remove("Phone")
        editor.remove("userPoiLikes")

        // Iterates a snapshot of all entries. Each key starting with "Option" is removed through
        // its own editor and applied at once, separately from the editor committed below.
        val all = preferences.all
        for ((key) in all) {
            if (key.startsWith("Option")) {
                App.instance.preferences.edit()
                    .remove(key)
                    .apply()
            }
        }

        editor.remove("IsPublic")
        editor.remove("Trace")
        editor.remove("GUID")

        // All the other removals are applied together here, after the Option keys.
        editor.apply()

        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut()
        }

        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
            .setResultCallback(LogoutResultCallback)
        Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()
        updateLayout()
    }

    /**
     * Only runs while the fragment is attached. It dismisses the loading dialog and asks
     * MainActivity to show the profile fragment again, which picks its layout from the UserId then
     * in preferences.
     */
    fun updateLayout() {
        if (isAdded) {
            enableDisableLoginsButton(rootView, true)
            (activity as MainActivity).startUserProfileFrag()
        }
    }

    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))
        // uri outlives the view, so a captured photo's file is deleted whenever a photo was taken
        // with this fragment.
        if (uri != null) {
            val path =
                Utils.getRealPathFromURI(uri!!, requireActivity())
            val file = File(path)
            file.delete()
        }

        super.onDestroyView()
    }

    /**
     * getLastLocation and the Google sign-out calls use this client, so they rely on it being
     * connected between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        mGoogleApiClient.connect()
    }

    override fun onStop() {
        super.onStop()
        mGoogleApiClient.disconnect()
    }

    /**
     * Only API_UNAVAILABLE is handled: an error toast is shown and the screen is closed by a back
     * press. Other failures are ignored.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (connectionResult.errorCode == ConnectionResult.API_UNAVAILABLE) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT)
                .show()
            requireActivity().onBackPressed()
        }
    }

    override fun onConnected(bundle: Bundle?) {
    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * The request codes are kept distinct so onActivityResult can route results: 1 and 2 for
     * photos, 9001 for Google sign-in, and 11 and 12 for permissions.
     */
    companion object {
        internal const val TAG = "UserProfile"
        /**
         * Sent as the password for every social login.
         */
        private const val PASSWORD = "password"
        private const val CUSTOM_LOGIN_TYPE = "custom"
        internal const val FACEBOOK_LOGIN_TYPE = "facebook"
        private const val GOOGLE_PLUS_LOGIN_TYPE = "google+"

        private const val IMAGE_FROM_GALLERY = 1
        private const val REQUEST_IMAGE_CAPTURE = 2

        /**
         * Compared with the status code of a failed Google sign-in result to tell a user cancel
         * apart from an error.
         */
        private const val SIGN_IN_CANCELLED = 12501
        private const val RC_SIGN_IN = 9001

        /**
         * Returns "Code version " followed by the package versionCode, or the literal string
         * "null" if the package cannot be found.
         */
        fun getVersionCode(context: Context): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return "null"
            }

        }

        /**
         * Recomputed on each read as manufacturer, model and product separated by spaces.
         */
        val device: String
            get() = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT

        /**
         * For example, "API 33" on a device whose SDK_INT is 33.
         */
        val androidVersion: String
            get() = "API " + Build.VERSION.SDK_INT
    }
}
