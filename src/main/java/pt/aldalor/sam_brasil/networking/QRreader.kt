/*
 * Runs a full-screen barcode scanner, reads the scanned text as a vCard and shows its name,
 * organization, phone, email and title in a dialog that can pass them to the system contact-insert
 * screen. The camera is started and given this activity as result handler in onResume, and is
 * stopped in onPause. Each decoded result goes from handleResult to showQrContent, which fills
 * both the dialog views and the fields that the add-contact listener reads later. Confirming
 * launches the insert screen, and the overridden startActivityForResult then backs out of the
 * scanner; cancelling finishes it.
 */
package pt.aldalor.sam_brasil.networking

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.zxing.Result

import ezvcard.Ezvcard

import java.util.Locale

import me.dm7.barcodescanner.zxing.ZXingScannerView

import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil._libraries.ContextWrapper

class QRreader : Activity(), ZXingScannerView.ResultHandler {
    /**
     * Created in onCreate and dereferenced with !! in onResume and onPause, which the activity
     * lifecycle always runs after onCreate.
     */
    private var mScannerView: ZXingScannerView? = null
    /**
     * These fields are filled by showQrContent and read only when the add-contact button is
     * clicked; each keeps its empty default when the card lacks that property.
     */
    private var empresaS: String = ""
    private var numeroS: String = ""
    private var emailS: String = ""
    private val moradaS: String = ""
    private var cargoS: String = ""

    /**
     * Reads the saved "Language" preference, defaulting to "pt", and wraps the base context with
     * that locale before the activity uses it, so getString calls here resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(App.instance.preferences.getString("Language", "pt"))

        val newContext = ContextWrapper.wrap(newBase, locale)
        super.attachBaseContext(newContext)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
    }

    override fun onResume() {
        super.onResume()

        Log.e("qrdcode", "onresume called")

        // Registered again on every resume so decoded codes reach handleResult while the camera
        // runs.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
        mScannerView!!.setFlash(false)

        mScannerView!!.setAutoFocus(true)
    }

    override fun onPause() {
        super.onPause()

        mScannerView!!.stopCamera()

        Log.e("onpause", "qrcode pause")
    }

    /**
     * The scanner calls this with each decoded code; the text is passed on unchanged, whatever the
     * barcode format.
     */
    override fun handleResult(rawResult: Result) {
        Log.e("handler", rawResult.text)
        Log.e("handler", rawResult.barcodeFormat.toString())
        val message = rawResult.text
        showQrContent(message)
    }

    private fun showQrContent(message: String) {
        Log.e("message", message)

        // Only the first card parsed from the text is used.
        val vCard = Ezvcard.parse(message).first()

        if (vCard != null) {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.show_qr_contents, null)

            val userName = view.findViewById<TextView>(R.id.username)
            val empresa = view.findViewById<TextView>(R.id.empresa)
            val cargo = view.findViewById<TextView>(R.id.cargo)
            val email = view.findViewById<TextView>(R.id.email)
            val tel = view.findViewById<TextView>(R.id.phoneNumber)

            // Only the family name is shown and later sent as the contact name.
            val name = vCard.structuredName
            val familyName = name.family
            userName.text = familyName

            // Each optional view is filled and made visible only when its property is present and,
            // for phone, email and title, non-empty; otherwise it keeps the layout's visibility.
            if (vCard.organization != null) {
                val organization = vCard.organization
                // Only the first organization value is kept, so values ["X", "Y"] give "X".
                val nome_empresa = organization.values[0]
                empresaS = nome_empresa
                empresa.text = empresaS
                empresa.visibility = View.VISIBLE
            }
            if (vCard.telephoneNumbers.size > 0) {
                val telefone = vCard.telephoneNumbers[0].text
                numeroS = telefone
                if (numeroS != "") {
                    tel.text = numeroS
                    tel.visibility = View.VISIBLE
                }
            }
            if (vCard.emails.size > 0) {
                val emails = vCard.emails[0]
                emailS = emails.value
                if (emailS != "") {
                    email.text = emailS
                    email.visibility = View.VISIBLE
                }
            }

            if (vCard.titles.size > 0) {
                val title = vCard.titles[0]
                cargoS = title.value
                if (cargoS != "") {
                    cargo.text = cargoS
                    cargo.visibility = View.VISIBLE
                }
            }


            // The theme wrapper makes AppTheme apply to the AppCompat dialog.
            val contextThemeWrapper = ContextThemeWrapper(this, R.style.AppTheme)

            val builder = AlertDialog.Builder(contextThemeWrapper)

            builder.setView(view)
            builder.setPositiveButton(getString(R.string.addContact), object : DialogInterface.OnClickListener {

                override fun onClick(di: DialogInterface, i: Int) {


                    // The extras are read from the fields when the button is clicked, so they
                    // carry the values stored by the latest showQrContent call.
                    val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                        type = ContactsContract.RawContacts.CONTENT_TYPE
                    }.putExtra(ContactsContract.Intents.Insert.NAME, familyName)
                            .putExtra(ContactsContract.Intents.Insert.COMPANY, empresaS)
                            .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, cargoS)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, numeroS)
                            .putExtra(ContactsContract.Intents.Insert.EMAIL, emailS)
                            .putExtra(ContactsContract.Intents.Insert.POSTAL, moradaS)
                            .putExtra(ContactsContract.Intents.Insert.NOTES, "")
                    // Request code 111 is matched by the startActivityForResult override below.
                    this@QRreader.startActivityForResult(intent, 111)
                }
            })


            builder.setNegativeButton(getString(R.string.cancelar), object : DialogInterface.OnClickListener {


                override fun onClick(di: DialogInterface, i: Int) {

                    this@QRreader.finish()

                }
            })


            builder.show()

        } else {

            // Reached when no card is found; the OK button closes the scanner.
            val builder = AlertDialog.Builder(this)

            builder.setMessage(getString(R.string.invalid_qr_code))
            builder.setNeutralButton(getString(R.string.ok), object : DialogInterface.OnClickListener {

                override fun onClick(dialog: DialogInterface, which: Int) {

                    this@QRreader.finish()
                }
            })
            builder.show()
        }

    }

    /**
     * After launching, request 111 triggers onBackPressed, which closes the scanner behind the
     * contact editor; other request codes only start the activity.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)

        if (requestCode == 111) {
            onBackPressed()
        }

    }
}
