/*
 * Lets the user edit the text of an existing social-feed post, with an optional photo, and send
 * the change to the back office. onCreateView fills the form from the app's shared preferences
 * (profile picture, username and the stored post text) and wires up the close confirmation, a live
 * character limit and the submit button. On submit, the controls are disabled and a JSON body with
 * the text is built; when the chosen_photo ImageView holds an image, it is uploaded as base64 and
 * the returned URL is added as "photo" before editPost is called. Photos reach that ImageView
 * through showPhotoPickMethodDialog, the camera or gallery activity, onActivityResult and
 * addChosenPhoto, so the ImageView is the state the submit step reads. The preference keys
 * PostComment, PostId and UserId are read here and have to be written before this screen opens.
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
import com.google.gson.JsonObject

import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

/**
 * Fragment for the edit-post form; it reuses the social_feed_new_post layout and keeps no post
 * data of its own beyond the camera target uri.
 */
class EditPost : Fragment() {
    /**
     * MediaStore entry that the camera writes to; set in dispatchTakePictureIntent and read back
     * in onActivityResult, so it must survive between the two calls.
     */
    internal var uri: Uri? = null

    /**
     * Request codes that let onActivityResult tell a gallery pick (2) from a camera capture (1).
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Upper bound shared by the text watcher's trimming and the "n/300" counter label.
     */
    private val MAX_CHARACTERS: Int = 300
    

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.social_feed_new_post, container, false)

        Utils.navigationBar(rootView, getString(R.string.app_name), requireActivity())


        // The default placeholder photo is not loaded
        if(App.getInstance().preferences.getString("ProfilePicture", "") != "https://storage.example/filesevent/2036_photo.jpg") {
            // Loads the stored picture URL with Glide, cropped to fill the profile ImageView; for
            // the placeholder URL the layout's own image stays.
            Glide.with(requireContext()).load(App.getInstance().preferences.getString("ProfilePicture", "")).apply(
                RequestOptions().centerCrop()
            ).into(rootView.findViewById<ImageView>(R.id.profile_image))
        }
        // Falls back to the no_session string when no username is stored.
        rootView.findViewById<TextView>(R.id.user_name).text = App.getInstance().preferences.getString("Username", getString(R.string.no_session))
        // The photo button is hidden, so while it stays INVISIBLE it receives no taps and its
        // listener below is not reached from the screen.
        rootView.findViewById<TextView>(R.id.add_photo).visibility = View.INVISIBLE
        rootView.findViewById<EditText>(R.id.comment_text).setText(App.getInstance().preferences.getString("PostComment", ""))
        // Puts the cursor after the prefilled text; the default "" keeps the length non-null,
        // giving position 0 when nothing is stored.
        rootView.findViewById<EditText>(R.id.comment_text).setSelection(App.getInstance().preferences.getString("PostComment", "")!!.length)

        rootView.findViewById<TextView>(R.id.add_photo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPhotoPickMethodDialog()
            }
        })

        rootView.findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Asks for confirmation before leaving; "no" only closes the dialog, "yes" pops
                // back and discards the edits.
                AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.edit_post))
                    .setNegativeButton(getString(R.string.nao), null)
                    .setPositiveButton(getString(R.string.sim), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                           requireActivity().onBackPressed()
                        }
                    })
                    .show()
            }
        })
        setSubmitButton(rootView)
        // Enforces MAX_CHARACTERS as the user types and keeps the counter label current.
        rootView.findViewById<EditText>(R.id.comment_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Deleting from the Editable re-triggers afterTextChanged, so a paste to 302
                // characters is trimmed to 301, then 300, and the final call updates the label to
                // "300/300"; trimming always removes from the end of the text, not at the cursor.
                if (s.length > MAX_CHARACTERS)
                    s.delete(s.length - 1, s.length)
                else {
                    val characters = rootView.findViewById<TextView>(R.id.character_count)
                    characters.text = s.length.toString() + "/" + MAX_CHARACTERS

                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return rootView
    }

    private fun setSubmitButton(rootView: View) {
        rootView.findViewById<ImageView>(R.id.add_post).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("BO", "POST click no bot\u00e3o")

                val commentText = rootView.findViewById<EditText>(R.id.comment_text).text
                // Requires at least 5 characters; "abcd" (4) shows the minimum-characters dialog
                // and nothing is sent.
                if (commentText.isNullOrEmpty() || commentText.length < 5) {
                    AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.minimum_caracthers))
                        .setNeutralButton(getString(R.string.ok), null)
                        .show()
                } else {
                    Toast.makeText(activity, getString(R.string.submiting_new_post_edit), Toast.LENGTH_SHORT).show()
                    // The button, text field and photo button are disabled so the post cannot be
                    // submitted twice while a request is running; the editPost callbacks enable
                    // them again.
                    v.isEnabled = false
                    rootView.findViewById<EditText>(R.id.comment_text).isEnabled = false
                    rootView.findViewById<TextView>(R.id.add_photo).isEnabled = false
                    object : AsyncTask<Void, Void, Any>() {

                        override fun doInBackground(vararg params: Void?) {
                            // Request body; "text" is always set, and "photo" is added only after
                            // a successful upload.
                            var postRequest = JsonObject()
                            
                            val chosenPhoto = rootView.findViewById<ImageView>(R.id.chosen_photo)
                            val image = chosenPhoto.drawable
                            postRequest.addProperty("text", commentText.toString())
                            // A drawable in chosen_photo means the user picked a photo in this
                            // session, so it is uploaded first.
                            if(image != null) {
                                // The pattern yyyyMMdd_HHmmss gives a 15-character name made of
                                // date and time digits, used as the uploaded file's name.
                                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time)
                                val data = JsonObject()
                                data.addProperty("filename", timeStamp)
                                // addChosenPhoto fills the ImageView with setImageBitmap, which
                                // yields a BitmapDrawable; any other drawable type would throw a
                                // ClassCastException at this cast.
                                data.addProperty("file", Utils.getImageBase64((image as BitmapDrawable).bitmap))

                                App.getInstance().backOffice.uploadFile(
                                        data,
                                        object : Listener<Any> {
                                            override fun onResponse(response: Any?) {
                                                if(response != null) {

                                                    // Only an UploadFileResponse carries fileUrl; a
                                                    // non-null response of any other type neither adds a
                                                    // photo nor shows an error.
                                                    if(response is APIInterface.UploadFileResponse) {
                                                        postRequest.addProperty("photo", response.fileUrl)


                                                        // PostId defaults to 0 and UserId to -1 when the
                                                        // preferences lack them, and these values are sent
                                                        // as they are.
                                                        App.getInstance().backOffice.editPost(
                                                                App.getInstance().preferences.getInt("PostId", 0),
                                                                App.getInstance().preferences.getInt("UserId", -1),
                                                                postRequest,
                                                                object : Listener<Any> {
                                                                    override fun onResponse(response: Any?) {

                                                                        // isAdded guards the view access, because the
                                                                        // response can arrive after the fragment has left
                                                                        // the screen.
                                                                        if (isAdded) {
                                                                            v.isEnabled = true
                                                                            rootView.findViewById<EditText>(R.id.comment_text).isEnabled = true
                                                                            rootView.findViewById<TextView>(R.id.add_photo).isEnabled = true
                                                                        }

                                                                        // For editPost, a null response means success and
                                                                        // any non-null response is treated as an error.
                                                                        if (response == null) {
                                                                            if (activity != null) {
                                                                                Toast.makeText(activity, context!!.getString(R.string.success_post_edit), Toast.LENGTH_SHORT).show()
                                                                            }
                                                                            // Going back closes this form once the edit has
                                                                            // succeeded.
                                                                            activity?.onBackPressed()
                                                                        } else if (isAdded) {
                                                                            AlertDialog.Builder(activity)
                                                                                    .setMessage(getString(R.string.error_message))
                                                                                    .setNeutralButton(getString(R.string.ok), null)
                                                                                    .show()



                                                                        }
                                                                    }

                                                                }
                                                        )

                                                    }


                                                } else if (isAdded) {
                                                    // A null upload response is shown as an error, and
                                                    // only while the fragment is still attached.
                                                    AlertDialog.Builder(activity)
                                                            .setMessage(getString(R.string.error_message))
                                                            .setNeutralButton(getString(R.string.ok), null)
                                                            .show()
                                                }
                                             }


                                        
                                        }
                                )



                            }
                            App.getInstance().backOffice.editPost(
                                App.getInstance().preferences.getInt("PostId", 0),
                                App.getInstance().preferences.getInt("UserId", -1),
                                postRequest,
                                object : Listener<Any> {
                                    override fun onResponse(response: Any?) {

                                        // The controls are enabled again only if the fragment is
                                        // still attached; if it has already been removed, its
                                        // views are not touched.
                                        if (isAdded) {
                                            v.isEnabled = true
                                            rootView.findViewById<EditText>(R.id.comment_text).isEnabled = true
                                            rootView.findViewById<TextView>(R.id.add_photo).isEnabled = true
                                        }

                                        // Success shows a toast when an activity is still present
                                        // and then returns to the previous screen; failure shows
                                        // the generic error dialog.
                                        if (response == null) {
                                            if (activity != null)
                                                Toast.makeText(activity, context!!.getString(R.string.success_post_edit), Toast.LENGTH_SHORT).show()
                                            activity?.onBackPressed()
                                        } else if (isAdded) {
                                            AlertDialog.Builder(activity)
                                                .setMessage(getString(R.string.error_message))
                                                .setNeutralButton(getString(R.string.ok), null)
                                                .show()
                                        }
                                    }

                                }
                            )


                        }
                    }.execute()
                }
            }
        })
    }

    private fun showPhotoPickMethodDialog() {
        val listener = object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                // The indexes match the options array built below: 0 is "take picture" and 1 is
                // "choose from gallery".
                when (which) {
                    0 -> {
                        dispatchTakePictureIntent()
                    }

                    1 -> {
                        val pickPhoto =
                            Intent(Intent.ACTION_PICK)
                        pickPhoto.type = "image/*"
                        // A SecurityException from starting the picker is turned into a
                        // permissions dialog instead of a crash.
                        try {
                            startActivityForResult(pickPhoto, IMAGE_FROM_GALLERY)
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                            AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.no_permissions_camera))
                                .setNeutralButton(getString(R.string.close), null)
                                .show()
                        }

                    }
                }
                // The chooser is dismissed after either choice, including when an error dialog was
                // shown.
                dialog.dismiss()
            }
        }

        val options = arrayOf<CharSequence>(getString(R.string.take_picture), getString(R.string.choose_from_gallery))
        AlertDialog.Builder(activity)
            .setItems(options, listener)
            .show()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(
            MediaStore.ACTION_IMAGE_CAPTURE
        )
        // An empty MediaStore image entry is created first, so the camera app writes its full-size
        // picture to that uri instead of returning a thumbnail.
        val values = ContentValues()
        values.put(
            MediaStore.Images.Media.TITLE,
            getString(R.string.app_name) + Calendar.getInstance().timeInMillis
        )
        try {
            uri = requireActivity().contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // Because of EXTRA_OUTPUT, the capture result does not need to carry the image, which
            // is why onActivityResult reads it from the stored uri.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

            // If no app can handle the capture intent, nothing is started and no result arrives.
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AlertDialog.Builder(activity)
                .setMessage(getString(R.string.no_permissions_camera))
                .setNeutralButton(getString(R.string.close), null)
                .show()
        }
    }


    /**
     * Dispatches on the request code: gallery results carry the picked uri in data, while camera
     * results use the uri stored in the field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the gallery branch needs a non-null data intent; the camera branch runs even when
        // data is null.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == IMAGE_FROM_GALLERY) {
            if (requestCode == IMAGE_FROM_GALLERY) {
                val imageUri: Uri? = data.data

                try {
                    val bitmap = requireActivity().contentResolver
                            .openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                    addChosenPhoto(bitmap)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                // The stored uri is turned into a file path by the Utils helper and decoded from
                // disk; any exception, including a null uri, is only logged, and no photo is
                // shown.
                val bitmap = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, requireActivity()))
                addChosenPhoto(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the decoded photo in chosen_photo, which is where the submit step looks for an image
     * to upload.
     */
    private fun addChosenPhoto(selectedImage: Bitmap) {
        // The view is null once onDestroyView has run, and a result can arrive then; in that case
        // the photo is dropped.
        if (view != null) {
            val chosenPhoto = view!!.findViewById<ImageView>(R.id.chosen_photo)
            if (chosenPhoto != null) {
                chosenPhoto.setImageBitmap(selectedImage)
            }
        }
    }


    override fun onDestroyView() {
        // Hides the soft keyboard using the view's window token before the view is destroyed, so
        // it does not stay open on the next screen.
        val imm: InputMethodManager = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        super.onDestroyView()
    }
}
