/*
 * Runs the user registration screen, which checks a name, email and password locally and then
 * sends a registration request to the back office. A tap on the submit view checks connectivity
 * and the three fields. registerUser then builds a Gson payload with device details and optional
 * coordinates from the fragment arguments, and passes it with a listener to
 * App.instance.backOffice. A modal wait dialog, shared through loadingBar, stays up from the send
 * until a reply arrives or the view is destroyed. A null reply counts as success and opens the
 * profile screen. Any other reply is shown as an error text.
 */
package pt.aldalor.sam_brasil.user_profile

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics
import org.json.JSONException
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.lists.DetailedList

@Suppress("DEPRECATION")
class UserRegister : Fragment() {

    /**
     * Created in onCreateView and read by enableDisableRegisterButton and onDestroyView. It stays
     * null until the view exists, which is why enableDisableRegisterButton checks it first.
     */
    private var loadingBar: ProgressDialog? = null

    /**
     * Sends the "Exit" event that pairs with the "Enter" event in onCreateView, both under the
     * Login analytics name.
     */
    override fun onDestroyView() {
        val map =  Utils.getAnalyticsMap("Exit", "Registry")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, map)
        // A registration reply that arrives after this is dropped, so its wait dialog goes with
        // the view.
        loadingBar?.dismiss()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)
        val map = Utils.getAnalyticsMap("Enter", "Registry")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, map)

        //region NAVIGATION BAR
        Utils.navigationBar(rootView, getString(R.string.register_label), requireActivity())
        //endregion

        //region REGISTAR
        val solicitarRegistro = rootView.findViewById<View>(R.id.submit)

        // The checks run in a fixed order: offline, then name, then email, then password. Only the
        // first failure is shown, so the name "Jo" together with a bad email shows only
        // name_minimum.
        solicitarRegistro.setOnClickListener {
            val mapAnalytics = Utils.getAnalyticsMap("RegistrySubmission")
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, mapAnalytics)

            val nomeUtilizador = (rootView.findViewById<View>(R.id.form_username) as TextView).text.toString()
            val emailUtilizador = (rootView.findViewById<View>(R.id.form_email) as TextView).text.toString()
            val passwordUtilizador = (rootView.findViewById<View>(R.id.form_password) as TextView).text.toString()
            val emailValido = Utils.validEmail(emailUtilizador)
            // Length counts every character, spaces included: "12345" fails and "123456" passes.
            // The same rule gives names a minimum of 3 characters.
            val passwordValida = passwordUtilizador.length >= 6
            val nameValido = nomeUtilizador.length >= 3
            val erroMessage = rootView.findViewById<View>(R.id.error) as TextView

            if (!Utils.isOnline(requireActivity()) || !emailValido || !passwordValida || !nameValido) {
                erroMessage.visibility = View.VISIBLE
                if (!Utils.isOnline(requireActivity()))
                    erroMessage.text = getString(R.string.no_internet)
                else if (!nameValido)
                    erroMessage.text = getString(R.string.name_minimum)
                else if (!emailValido)
                    erroMessage.text = getString(R.string.invalid_email)
                else
                    erroMessage.text = getString(R.string.password_minimum)

            } else {
                // No photo is picked on this screen, so foto is null and the payload gets an empty
                // image. The error text is hidden after the request has started.
                registerUser(emailUtilizador, nomeUtilizador, passwordUtilizador, null, rootView)
                erroMessage.visibility = View.GONE

            }
        }
        //endregion

        //region SHOW AND HIDE PASSWORD REGISTRY

        val passwordField = rootView.findViewById<View>(R.id.form_password) as EditText
        val showHide = rootView.findViewById<View>(R.id.show_hide_pw)

        // Returning true on ACTION_DOWN keeps the gesture on this view, so the matching UP or
        // CANCEL arrives here and masks the password again.
        showHide.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // Changing transformationMethod resets the cursor, so its position is saved
                    // first and restored afterwards. The password is visible while the view is
                    // pressed and masked again on release or cancel.
                    val cursorPosition = passwordField.selectionStart
                    passwordField.transformationMethod = PasswordTransformationMethod.getInstance()
                    Selection.setSelection(passwordField.text, cursorPosition)
                    return true
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    val cursorPosition = passwordField.selectionStart
                    passwordField.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(passwordField.text, cursorPosition)
                    return true
                }
                // Other actions, such as ACTION_MOVE, are not consumed and do not change the
                // visibility state.
                return false
            }
        })
        //endregion

        loadingBar = ProgressDialog(activity)
        // Because the dialog cannot be cancelled, back or outside taps cannot close it during a
        // request. Only enableDisableRegisterButton(true) or onDestroyView dismisses it.
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        //region politica privacidade
        rootView.findViewById<View>(R.id.private_policy).setOnClickListener {
            val bundle = Bundle()
            // The theme key goes to DetailedList through its arguments before MainActivity
            // performs the transaction.
            bundle.putString("INFO_THEME", "PoliticaPrivacidade")
            val detailedList = DetailedList()
            detailedList.arguments = bundle
            (activity as MainActivity?)!!.performTransaction(detailedList)
        }
        //endregion

        return rootView
    }

    @SuppressLint("HardwareIds")
    private fun registerUser(email: String, name: String, password: String, foto: String?, rootView: View) {

        // Shows the wait dialog before the payload is built. It is hidden again only in
        // onResponse, and only while the fragment is still added.
        enableDisableRegisterButton(false)

        //building register json
        val user = JsonObject()
        try {
            user.addProperty("email", email)
            user.addProperty("name", name)
            user.addProperty("password", password)

            if (foto == null) {
                // A missing photo is sent as an empty string instead of leaving out the key.
                user.addProperty("image", "")
            } else {
                user.addProperty("image", foto)
            }

            user.addProperty("deviceType", "android")
            // If no NotificationCode is stored, getString returns null, which Gson's addProperty
            // writes as a JSON null.
            user.addProperty("deviceToken", App.instance.preferences.getString("NotificationCode", null))
            user.addProperty("loginType", "custom")

            val modelo = getDevice()
            val versao = getAndroidVersion()
            // Joins three parts with " | ", for example "Maker Model product | API 30 | Code
            // version 12".
            user.addProperty("appVersion", modelo + " | " + versao + " | " + getVersionCode(requireActivity()))

            // - verifica se contem juntas localizacao como parametro
            putCoordinatesIfExists(user)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // the password is kept out of the log
        val loggedUser = user.deepCopy()
        loggedUser.remove("password")
        Log.d("UserRegister", "Register $loggedUser")

        App.instance.backOffice.registerUser(object : Listener<Any> {

            // Under this listener's contract a null response is success and any non-null value is
            // an error message.
            override fun onResponse(response: Any?) {

                // The response can arrive after the fragment has been detached. getString and
                // activity need it to still be added, so a late reply is dropped. In that case the
                // wait dialog was dismissed in onDestroyView.
                if (this@UserRegister.isAdded) {

                    enableDisableRegisterButton(true)

                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                        (activity as MainActivity?)!!.startUserProfileFrag()
                    } else {
                        val erro: String
                        // This is an exact comparison that includes the surrounding quote
                        // characters. Any other text, even with a small difference, falls back to
                        // the generic error string.
                        if (response == "\"An App User already registered with that email address, with that login type.\"") {
                            erro = getString(R.string.email_already_exists)
                        } else {
                            erro = getString(R.string.error)
                        }
                        val erroTxt = rootView.findViewById<View>(R.id.error) as TextView
                        erroTxt.text = erro
                        erroTxt.visibility = View.VISIBLE
                    }
                }
            }
        }, user)
    }

    /**
     * With false, the dialog is shown and its content is replaced by the wait layout after show().
     * With true, it is dismissed.
     */
    private fun enableDisableRegisterButton(enabled: Boolean) {
        if (loadingBar != null) {
            if (!enabled) {
                loadingBar!!.show()
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                // The isShowing check skips dismissing a dialog that onDestroyView or an earlier
                // reply has already closed.
                if (loadingBar!!.isShowing)
                    loadingBar!!.dismiss()
            }
        }
    }

    private fun putCoordinatesIfExists(user: JsonObject) {

        // The permission result is only logged. Coordinates are taken from the arguments whether
        // or not the permission is granted.
        val locationPermission = ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
        Log.d("UserRegister", "Permissao de localização: " + (locationPermission == PackageManager.PERMISSION_GRANTED))
        // When arguments exist but hold no "Lat" or "Long", getString returns null and the key is
        // written as a JSON null.
        if (arguments != null) {
            user.addProperty("latitude", requireArguments().getString("Lat"))
            user.addProperty("longitude", requireArguments().getString("Long"))
        }
    }

    companion object {
        /**
         * Returns the text "null" when the package lookup fails, so the appVersion field always
         * has three parts.
         */
        fun getVersionCode(context: Context): String {
            var version = "null"
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                version = "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return version
        }

        fun getDevice(): String {
            // For example, "Maker Model product", with the three build fields separated by spaces.
            return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
        }

        fun getAndroidVersion(): String {
            // Gives the SDK level with a prefix, for example "API 33".
            return "API " + Build.VERSION.SDK_INT
        }
    }

}
