/*
 * Shows one remote image full screen, taken from the "ImagePath" extra, with an optional
 * "DESCRIPTION" caption and pinch zoom, and offers Save or Share on a long press. Glide runs two
 * loads of the same path: one draws into the zoom view, and a second fills `bitmap` in the
 * background. Save and share both need that bitmap, so while it is still null they restart the
 * load with a visible progress dialog and the user must choose the action again. Saving writes the
 * bitmap into MediaStore and keeps its URI in `imageUri`, and onDestroy removes that entry unless
 * `saved` was set. Storage permission is checked first, and request codes 11 and 12 bring a
 * granted request back to the same action.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import it.sephiroth.android.library.imagezoom.ImageViewTouch

import java.io.File
import java.io.IOException
import java.util.Locale

import pt.aldalor.sam_brasil._libraries.ContextWrapper

class FullScreenImage : Activity() {
    /**
     * Set only when the intent carries "ImagePath"; without it onCreate does nothing else and no
     * long-press menu is attached.
     */
    private lateinit var imagePath: String
    /**
     * Gallery entry created by getImageUri; reused while its file still exists, and deleted in
     * onDestroy unless `saved` is true.
     */
    private var imageUri: Uri? = null
    /**
     * Replaced by a new dialog on every tryToGetBitmap call; dismissed when the load ends or in
     * onDestroy.
     */
    private var loadingBar: ProgressDialog? = null
    /**
     * Null means not loaded yet or the last load failed, which makes save and share start a new
     * load instead of acting.
     */
    private var bitmap: Bitmap? = null
    private var saved = false

    override fun attachBaseContext(newBase: Context) {
        // The "Language" preference (default "pt") sets the locale of the wrapped base context, so
        // resources resolve in that language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_full_screen_image)
        if (intent.extras != null && intent.hasExtra("ImagePath")) {
            imagePath = intent.getStringExtra("ImagePath")!!
            if (!intent.getStringExtra("DESCRIPTION").isNullOrEmpty()) {
                val text = findViewById<TextView>(R.id.description)
                text.text = intent.getStringExtra("DESCRIPTION")
            }
            // Silent prefetch: with false no dialog appears and failure shows no toast, so a later
            // save or share can act at once.
            tryToGetBitmap(false)
            val options = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()
            // Display load independent of `bitmap`; the placeholder is drawn until the image
            // arrives or when it fails.
            Glide.with(this)
                    .load(imagePath)
                    .apply(options)
                    .into(findViewById<ImageViewTouch>(R.id.imageViewTouch))
            findViewById<ImageViewTouch>(R.id.imageViewTouch).setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    photoPickMethodDialog()
                    // Returning true consumes the long press so no further click handling follows.
                    return true
                }
            })
        }
    }

    // Reuses the stored image while its file still exists, otherwise inserts the bitmap into the
    // gallery; null when the insert fails.
    private fun getImageUri(): Uri? {
        if (checkIfImageUriExists()) return this.imageUri
        // A null result returns before the assignment, so `imageUri` stays as
        // checkIfImageUriExists left it.
        this.imageUri = Uri.parse(insertImage(contentResolver, this.bitmap) ?: return null)
        return this.imageUri
    }

    /**
     * Returns the new content URI as a string, or null after removing a half-written row; the
     * title is the app name, "_" and the current epoch millis.
     */
    fun insertImage(cr: ContentResolver, source: Bitmap?): String? {
        val now: Long = System.currentTimeMillis()
        val title: String = getString(R.string.app_name) + "_" + now

        // Create a new image from a bitmap and give it a title.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_ADDED, now)
        values.put(MediaStore.Images.Media.DATE_TAKEN, now)

        // Save the image URI; if the bitmap is missing the image is removed again
        val url: Uri? = try {
            // If the insert itself throws, no row exists, so nothing needs deleting.
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            Log.e("FullscreenImage", "Failed to insert image", e)
            return null
        }
        try {
            // A null bitmap still leaves an empty row from the insert, so that row is deleted
            // here.
            if (source != null) {
                val imageOut = cr.openOutputStream(url!!)
                try {
                    // JPEG at quality 50; the finally closes the stream even when compress throws.
                    source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut)
                } finally {
                    imageOut!!.close()
                }
                // The row id is the last path segment of the URI and links the thumbnail to this
                // image.
                val id: Long = ContentUris.parseId(url)
                // Wait until MINI_KIND thumbnail is generated.
                val miniThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                StoreThumbnail(cr, miniThumb, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND)
            } else {
                Log.e("FullscreenImage", "Failed to create thumbnail, removing original")
                cr.delete(url!!, null, null)
                return null
            }
        } catch (e: Exception) {
            Log.e("FullscreenImage", "Failed to insert image", e)
            if (url != null) {
                cr.delete(url, null, null)
                return null
            }
        }
        return url?.toString()
    }

    /**
     * Scales by width/source.width and height/source.height, so a 512x384 source gets factors of
     * about 0.098 and 0.130 and ends near 50x50, whatever its aspect ratio.
     */
    private fun StoreThumbnail(cr: ContentResolver, source: Bitmap, id: Long, width: Float, height: Float, kind: Int): Bitmap? { // create the matrix to scale it
        val matrix = Matrix()
        val scaleX = width / source.width
        val scaleY = height / source.height
        matrix.setScale(scaleX, scaleY)
        val thumb = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val values = ContentValues(4)
        values.put(MediaStore.Images.Thumbnails.KIND, kind)
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id.toInt())
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.height)
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.width)
        val url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)
        return try {
            val thumbOut = cr.openOutputStream(url!!)
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut)
            thumbOut!!.close()
            thumb
        } catch (ex: IOException) {
            null
        }
    }

    /**
     * Looks up the file path in the DATA column. If there is no row, `imageUri` is cleared; if the
     * file is gone, it returns false and getImageUri replaces the URI.
     */
    private fun checkIfImageUriExists(): Boolean {
        if (imageUri != null) {
            val cols = arrayOf(MediaStore.Images.Media.DATA)
            val c: Cursor? = contentResolver.query(imageUri!!, cols, null, null, null)
            try {
                if (c != null && c.moveToFirst()) {
                    val imagePath = c.getString(0)
                    val f = File(imagePath)
                    return f.exists()
                }
            } finally {
                // Runs on both the early return and the fall-through, so the cursor is always
                // closed.
                c?.close()
            }
            imageUri = null
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingBar?.dismiss()
        val u: Uri? = imageUri
        // Removes a gallery entry that was never confirmed as saved.
        if (!saved && u != null) contentResolver.delete(u, null, null)
    }

    private fun photoPickMethodDialog() {
        val listener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
            public override fun onClick(dialog: DialogInterface, which: Int) {
                // `which` indexes the item array: 0 is Save and 1 is Share, with request codes 11
                // and 12 matching onRequestPermissionsResult.
                when (which) {
                    0 -> {
                        if (Utils.checkStoragePermissions(this@FullScreenImage, 11)) downloadPhoto()
                    }
                    1 -> if (Utils.checkStoragePermissions(this@FullScreenImage, 12)) sharePhoto()
                }
                dialog.dismiss()
            }
        }
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.save), getString(R.string.share)), listener).show()
    }

    private fun sharePhoto() {
        // With no bitmap this only starts a visible reload; the user has to pick Share again once
        // it finishes.
        if (bitmap == null) tryToGetBitmap(true) else {
            val shareIntent = Intent(Intent.ACTION_SEND)
            // Uses the platform insertImage with an empty title; this URI is not kept in
            // `imageUri`, so onDestroy does not delete it.
            val path = android.provider.MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", null)
                    ?: return Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            val screenshotUri = Uri.parse(path)
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
            shareIntent.type = "image/*"
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_method)))
        }
    }

    private fun downloadPhoto() {
        try {
            // Same pattern as share: a missing bitmap triggers a visible reload instead of saving.
            if (bitmap == null) tryToGetBitmap(true) else {
                val uri: Uri = getImageUri() ?: return Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                Log.e("ImageDetail", "Path " + uri.path)
                // Marks the entry as kept, so onDestroy will not delete `imageUri`.
                saved = true
                Toast.makeText(this, getString(R.string.image_saved), Toast.LENGTH_LONG).show()
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * `show` controls whether the progress dialog and the failure toasts appear; offline with
     * false does nothing at all.
     */
    private fun tryToGetBitmap(show: Boolean) {
        if (Utils.isOnline(this)) {
            loadingBar = ProgressDialog(this)
            loadingBar!!.setIndeterminate(true)
            loadingBar!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
                public override fun onCancel(dialog: DialogInterface) {
                    // Cancelling the wait dialog closes the whole screen instead of just stopping
                    // the load.
                    finish()
                }
            })
            if (show) loadingBar!!.show()
            loadingBar!!.setContentView(R.layout.wait)
            try {
                Glide.with(this)
                        .asBitmap()
                        .load(imagePath)
                        .apply(RequestOptions().centerInside())
                        .into(object : SimpleTarget<Bitmap>() {
                            public override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // Callbacks that arrive after the activity starts finishing leave
                                // its state untouched.
                                if (!isFinishing) {
                                    if (loadingBar != null && loadingBar!!.isShowing()) loadingBar!!.dismiss()
                                    // Keeps an existing usable bitmap and takes the new one only
                                    // when empty or recycled.
                                    if (bitmap == null || bitmap!!.isRecycled()) bitmap = resource
                                }
                            }

                            public override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                if (!isFinishing) {
                                    if (loadingBar != null && loadingBar!!.isShowing()) loadingBar!!.dismiss()
                                    // Resetting to null makes the next save or share retry the
                                    // load.
                                    bitmap = null
                                    if (show) Toast.makeText(this@FullScreenImage, getString(R.string.need_internet_2), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (show) Toast.makeText(this, getString(R.string.need_internet_2), Toast.LENGTH_SHORT).show()
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denial shows the access-denied toast whatever the request code was.
        if (Utils.checkGrantedPermissions(grantResults)) {
            when (requestCode) {
                11 -> downloadPhoto()
                12 -> sharePhoto()
            }
        } else {
            Toast.makeText(this, getString(R.string.acess_denied), Toast.LENGTH_SHORT).show()
        }
    }
}
