/*
 * Sets up the app's shared state once per process: preferences, database helper and back office
 * client, then the Facebook and Firebase SDKs. Other code reaches them through instance.
 */
package pt.aldalor.sam_brasil

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.BackOffice

/**
 * The application: holds the preferences ("APP_PREFERENCES"), the local database and the back
 * office client every screen uses. Set up in onCreate, before any activity starts.
 */
class App : Application() {

    lateinit var preferences: SharedPreferences
    lateinit var database: DBHelper
    lateinit var backOffice: BackOffice

    override fun onCreate() {
        super.onCreate()
        // Set first, so instance already works for anything the calls below reach.
        app = this
        preferences = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        database = DBHelper.getHelper(this, preferences)
        backOffice = BackOffice()
        // Facebook login (UserProfile) needs the SDK started, with the app id from the manifest.
        FacebookSdk.sdkInitialize(this)
        // Push messages (FirebaseMessaging) need the default FirebaseApp.
        if (FirebaseApp.getApps(this).isEmpty())
            // Runs only when no FirebaseApp exists yet, since a second default app can't be made.
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setProjectId(getString(R.string.project_id))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .build())
    }

    /** Keeps a local copy of a downloaded image at the image's path. */
    fun saveAsImage(bitmap: Bitmap, image: Image) {
        backOffice.saveToInternalStorage(image.path, bitmap)
    }

    companion object {
        private lateinit var app: App

        /**
         * Without this name, the property getter and getInstance() would both compile to
         * getInstance(). Either one throws if read before onCreate has set app.
         */
        @get:JvmName("instance")
        val instance: App
            get() = app

        fun getInstance(): App = app
    }
}
