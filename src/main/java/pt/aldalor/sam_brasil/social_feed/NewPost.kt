/*
 * Builds a screen where the signed-in user writes a short text post, optionally attaches one photo
 * from the gallery or the camera, and sends it to the back office. onCreateView fills in the
 * user's picture and name from App preferences, wires the close, photo and submit buttons, and
 * limits the text with a watcher. A photo goes through showPhotoPickMethodDialog, then either
 * dispatchTakePictureIntent or a gallery pick, then onActivityResult, which decodes a Bitmap and
 * passes it to addChosenPhoto to be shown in chosen_photo. On submit, setSubmitButton reads that
 * same ImageView: if it holds an image, the image is uploaded first and the returned URL is
 * attached to the post; otherwise the post is sent with text only. The uri field is the state
 * shared between starting the camera and reading its result.
 */
package pt.aldalor.sam_brasil.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Allows user to CREATE a new feed post
 * 
 */
class NewPost: Fragment()
{
    /**
     * Content URI of the empty MediaStore row that dispatchTakePictureIntent creates for the
     * camera to write into. onActivityResult reads it back, because the captured image is found
     * through this URI rather than through the result Intent.
     */
    internal var uri: Uri? = null

    /**
     * Request codes that let onActivityResult tell a gallery pick (2) from a camera capture (1).
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Upper limit on the post text, enforced by the TextWatcher in onCreateView and shown in the
     * character counter.
     */
    private val MAX_CHARACTERS = 300

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.social_feed_new_post, container, false)

        Utils.navigationBar(rootView, getString(R.string.new_post_top), requireActivity())

        // User photo
        if (App.instance.preferences.getString("ProfilePicture" , "") != "" && App.instance.preferences.getString("ProfilePicture" , "") != "https://eventwit.blob.core.windows.net/filesevent/2036_photo.jpg")
        {
            // The stored picture is loaded only when it is non-empty and differs from one fixed
            // default-photo URL. Otherwise profile_image keeps whatever the layout gives it.
            Glide.with(requireContext()).load(App.instance.preferences.getString("ProfilePicture" , ""))
                .apply(RequestOptions().centerCrop()).into(rootView.findViewById<View>(R.id.profile_image) as ImageView)
        }
        // Username
        (rootView.findViewById<View>(R.id.user_name) as TextView).text = App.instance.preferences.getString("Username", getString(R.string.no_session))

        // Listener to add picture button (add dialog for gallery and camera button)
        (rootView.findViewById<View>(R.id.add_photo) as TextView).setOnClickListener {
            showPhotoPickMethodDialog()
        }

        // Close post listener
        (rootView.findViewById<View>(R.id.close) as ImageView).setOnClickListener {
            // Asks for confirmation before leaving. The "no" button has a null listener, so it
            // only closes the dialog, while "yes" closes it and goes back.
            AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.cancel_post))
                .setNegativeButton(getString(R.string.nao), null)
                .setPositiveButton(getString(R.string.sim)) { dialog1, _ ->
                    dialog1.dismiss()
                    requireActivity().onBackPressed()
                }.show()
        }

        // The submit handler reads comment_text and chosen_photo from this same rootView when
        // clicked, not when it is set up.
        setSubmitButton(rootView)

        // Listen if user writed more then the MAX_CHARACTERS
        (rootView.findViewById<View>(R.id.comment_text) as EditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Deleting inside afterTextChanged makes the watcher run again, so text that goes
                // over the limit is trimmed one character at a time from the end. For example,
                // pasting up to 302 characters deletes to 301, runs again, deletes to 300, and on
                // that final pass the else branch shows "300/300".
                if (s.length > MAX_CHARACTERS)
                {
                    s.delete(s.length - 1, s.length)
                }
                else
                {
                    (rootView.findViewById<View>(R.id.character_count) as TextView).text = "" + s.length + "/" + MAX_CHARACTERS
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return rootView
    }

    /**
     * Set a listener on post button
     * 
     * @param rootView
     */
    private fun setSubmitButton(rootView: View?)
    {
        (rootView!!.findViewById<View>(R.id.add_post) as ImageView).setOnClickListener(View.OnClickListener {
            Log.e("BO", "POST click no botão")
            val commentText = rootView.findViewById<View>(R.id.comment_text) as EditText

            // Requires a text with at least 5 characters
            val text = commentText.text
            // Spaces count toward the minimum. "abcd" (4 characters) shows the minimum-characters
            // dialog, while "abcde" goes on to submit.
            if (text.isNotEmpty() && text.length >= 5)
            {
                Toast.makeText(requireContext(), getString(R.string.submiting_new_post), Toast.LENGTH_SHORT).show()
                // Here `it` is the add_post view that was clicked. Disabling it together with the
                // text field and the photo button stops a second submission and stops edits while
                // the request is running.
                it.isEnabled = false
                commentText.isEnabled = false
                (rootView.findViewById<View>(R.id.add_photo) as TextView).isEnabled = false
                // A failed submission enables them again, so the user can retry.
                val enableAgain = { it.isEnabled = true; commentText.isEnabled = true; (rootView.findViewById<View>(R.id.add_photo) as TextView).isEnabled = true }

                // doInBackground only builds the JSON and starts the back-office call. The result
                // is handled in the Listener callbacks, and the task itself returns null.
                object : AsyncTask<Void?, Void?, Void?>() {

                    override fun doInBackground(vararg p0: Void?): Void? {

                        val newPostMessage = JsonObject()
                        val chosenPhoto = rootView.findViewById<View>(R.id.chosen_photo) as ImageView
                        // A non-null drawable is what marks the post as having a photo.
                        // addChosenPhoto is what puts a bitmap into this view.
                        val imageDrawable = chosenPhoto.drawable

                        // The text field was disabled at the click, so the text sent here is the
                        // same text that passed the length check.
                        newPostMessage.addProperty("text", text.toString())

                        //Create post with image
                        if (imageDrawable != null)
                        {
                            // The pattern gives a name from the current local time: four-digit
                            // year, month and day, an underscore, then 24-hour hours, minutes and
                            // seconds. The ".jpg" suffix is added after it.
                            val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
                            val calendar = Calendar.getInstance()

                            val fileName = simpleDateFormat.format(calendar.time) + ".jpg"
                            val objectToUpload = JsonObject()
                            objectToUpload.addProperty("filename", fileName)

                            // Code to convert to base64
                            val bitmap = (imageDrawable as BitmapDrawable).bitmap
                            objectToUpload.addProperty("file", Utils.getImageBase64(bitmap))

                            // A post with a photo takes two calls in order. The file is uploaded
                            // first, and addNewPost is called only once the upload response
                            // provides the file URL.
                            App.instance.backOffice.uploadFile(objectToUpload, object : Listener<Any> {
                                override fun onResponse(responseObject: Any?) {

                                    // The callback can arrive after the user has left the screen.
                                    // Checking isAdded keeps getString, activity and the dialogs
                                    // from running on a detached fragment.
                                    if (isAdded)
                                    {
                                        if (responseObject != null)
                                        {
                                            if (responseObject is APIInterface.UploadFileResponse)
                                            {
                                                val pictures = JsonArray()
                                                val picture = JsonObject()
                                                // The same uploaded URL is used for both the full
                                                // image and the thumbnail, and the colour is a fixed
                                                // "#000".
                                                picture.addProperty("imageUrl", responseObject.getFileUrl())
                                                picture.addProperty("thumbnailUrl", responseObject.getFileUrl())
                                                picture.addProperty("predominantColor", "#000")

                                                pictures.add(picture)
                                                newPostMessage.add("pictures", pictures)
                                                // The user id is read at send time. If "UserId" was
                                                // never stored, -1 is sent.
                                                newPostMessage.addProperty("appUserId", App.instance.preferences.getInt("UserId", -1))

                                                App.instance.backOffice.addNewPost(newPostMessage, object : Listener<Any?> {
                                                    override fun onResponse(responseObject: Any?) {
                                                        if (isAdded)
                                                        {
                                                            // In this callback a null response means the post
                                                            // was accepted, and any non-null response is treated
                                                            // as an error.
                                                            if (responseObject == null)
                                                            {
                                                                if (activity != null)
                                                                {
                                                                    Toast.makeText(activity!!, context!!.getString(R.string.success_post), Toast.LENGTH_SHORT).show()
                                                                }
                                                                // After a success the screen closes itself, just as
                                                                // "yes" in the close dialog does.
                                                                activity!!.onBackPressed()
                                                            }
                                                            else
                                                            {
                                                                enableAgain()
                                                                AlertDialog.Builder(activity!!)
                                                                    .setMessage(getString(R.string.error_message))
                                                                    .setNeutralButton(getString(R.string.ok), null).show()
                                                            }
                                                        }
                                                    }
                                                })
                                            }
                                        }
                                        else
                                        {
                                            // A null upload response counts as a failure. The post
                                            // is not created, and the controls are enabled again
                                            // so the user can retry.
                                            enableAgain()
                                            AlertDialog.Builder(activity!!)
                                                .setMessage(getString(R.string.error_message))
                                                .setNeutralButton(getString(R.string.ok), null).show()
                                        }
                                    }
                                }
                            })
                        }
                        else //Create post without image
                        {
                            // Without a photo there is no upload step. The JSON carries only
                            // "text" and "appUserId", with no "pictures" array.
                            newPostMessage.addProperty("appUserId", App.instance.preferences.getInt("UserId", -1))

                            App.instance.backOffice.addNewPost(newPostMessage, object : Listener<Any?> {
                                override fun onResponse(responseObject: Any?) {
                                    Log.d("asdadas1as", "asdadd")
                                    if (isAdded)
                                    {
                                        if (responseObject == null)
                                        {
                                            if (activity != null)
                                            {
                                                Toast.makeText(activity!!, context!!.getString(R.string.success_post), Toast.LENGTH_SHORT).show()
                                            }
                                            activity!!.onBackPressed()
                                        }else
                                        {
                                            enableAgain()
                                            AlertDialog.Builder(activity!!)
                                                .setMessage(getString(R.string.error_message))
                                                .setNeutralButton(getString(R.string.ok), null)
                                                .show()
                                        }
                                    }
                                }
                            })
                        }

                        return null
                    }
                }.execute()
            }
            else
            {
                // Shown when the text is shorter than five characters. The controls were never
                // disabled, so nothing needs to be enabled again.
                AlertDialog.Builder(activity!!)
                    .setMessage(getString(R.string.minimum_caracthers))
                    .setNeutralButton(getString(R.string.ok), null).show()
            }
        })
    }

    /**
     * Create a dialog to choose posting method (camera or gallery)
     * 
     */
    private fun showPhotoPickMethodDialog()
    {
        // `which` is the position of the tapped item in the array built below: 0 is take picture
        // and 1 is choose from gallery.
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which)
            {
                0 -> dispatchTakePictureIntent()
                1 ->
                {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)

                    photoPickerIntent.type = "image/*"

                    try
                    {
                        // Starting from the fragment sends the result to this fragment's
                        // onActivityResult with IMAGE_FROM_GALLERY.
                        startActivityForResult(photoPickerIntent, IMAGE_FROM_GALLERY)
                    }
                    catch (securityException: SecurityException)
                    {
                        securityException.printStackTrace()
                        AlertDialog.Builder(requireActivity())
                            .setMessage(getString(R.string.no_permissions_camera))
                            .setNeutralButton(getString(R.string.close), null).show()
                    }
                }
            }

            // The chooser is dismissed after either choice, including when the permission dialog
            // was shown.
            dialog.dismiss()
        }

        val chooserDialog = AlertDialog.Builder(requireActivity()).setItems(arrayOf(getString(R.string.take_picture), getString(R.string.choose_from_gallery)), onClickListener)
        chooserDialog.show()
    }


    /**
     * Opens camera to choose a photo
     * 
     */
    private fun dispatchTakePictureIntent()
    {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // An empty MediaStore row is inserted first so the camera has a target URI to write the
        // full image to. Adding the current milliseconds to the title keeps each row's title
        // distinct.
        val values = ContentValues()

        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)

        try
        {
            uri = requireActivity().contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The capture starts only if some activity can handle the intent. If none can, nothing
            // is shown to the user.
            if (takePictureIntent.resolveActivity(activity!!.packageManager) != null)
            {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
        catch (e: SecurityException)
        {
            e.printStackTrace()
            // A SecurityException from the insert or the launch is reported with the same
            // no-permission dialog that the gallery branch uses.
            AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.no_permissions_camera))
                .setNeutralButton(getString(R.string.close), null).show()
        }
    }

    /**
     * Shows the photo picked from the gallery or taken with the camera.
     * 
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {

        // A gallery result must carry an Intent whose data is the picked image. use closes the
        // stream once BitmapFactory has decoded it.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == IMAGE_FROM_GALLERY)
        {
            if (requestCode == IMAGE_FROM_GALLERY)
            {
                val imageUri = data.data

                try
                {
                    val selectedImage = requireActivity().contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                    addChosenPhoto(selectedImage)
                }
                catch (e: FileNotFoundException)
                {
                    e.printStackTrace()
                }

            }

        }
        else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE)
        {
            try
            {
                // The camera branch does not need data, because the image was written to the uri
                // saved before launch. Any error while decoding is caught here and only logged, so
                // no photo is shown.
                BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, requireActivity())).let { addChosenPhoto(it) }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

        }
    }

    /**
     * Add chosen photo to be posted by the user
     * 
     * @param selectedImage
     */
    private fun addChosenPhoto(selectedImage: Bitmap)
    {
        // view is null once the fragment's view has been destroyed; in that case the decoded
        // bitmap is simply dropped.
        val rootView = view
        if (rootView != null)
        {
            val chosenPhotoImageView = rootView.findViewById<View>(R.id.chosen_photo) as ImageView?
            chosenPhotoImageView?.setImageBitmap(selectedImage)
        }
    }

    override fun onDestroyView()
    {
        // The soft keyboard is hidden while the view and its window token still exist, before
        // super.onDestroyView tears the view down.
        val imm = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        super.onDestroyView()
    }
}
