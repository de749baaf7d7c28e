/*
 * Starts the system camera with a FileProvider URI for a fresh file and keeps that file in
 * photoFile until the result comes back. After the result, the file either holds the photo or is
 * deleted. The preview shows the greatest path from PhotoGallery.photoPaths, reloaded on every
 * resume and after each result.
 */
package pt.aldalor.sam_brasil.photos.selfie

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream

import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

/**
 * The selfie camera: the camera app saves the photo where Utils.getOutputMediaFile puts it. The
 * screen shows the newest photo taken and opens the taken photos.
 */
class TakeAPhoto : Fragment() {

    /** Where the photo being taken goes. */
    var photoFile: File? = null
    private lateinit var preview: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_take_a_photo, container, false)
        Utils.navigationBar(v, getString(R.string.selfies_label), requireActivity())
        preview = v.findViewById(R.id.photo_preview)
        v.findViewById<View>(R.id.take_photo_bt).setOnClickListener { takePhoto() }
        v.findViewById<View>(R.id.photos_bt).setOnClickListener {
            (activity as MainActivity).performTransaction(PhotoGallery())
        }
        return v
    }

    /** MainActivity calls it again when this screen is back on top, as a photo may have gone. */
    override fun onResume() {
        super.onResume()
        showNewestPhoto()
    }

    private fun takePhoto() {
        // Throws if no output file can be made, so the camera is never started without a target.
        val file = Utils.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, requireContext())!!
        photoFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority has to match the FileProvider in the manifest. The write grant lets the
        // camera app write through the URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, TAKE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other requests are passed over. A null photoFile, meaning no capture was
        // started from here, ends it too.
        if (requestCode != TAKE_PHOTO) return
        val file = photoFile ?: return
        if (resultCode == Activity.RESULT_OK) {
            // A camera app that ignores the output file answers a small bitmap instead.
            val bitmap = data?.getParcelableExtra<Bitmap>("data")
            // Only an empty file is filled, so a photo the camera app wrote is never replaced by
            // the smaller bitmap. 100 is the highest JPEG quality.
            if (file.length() == 0L && bitmap != null)
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } else {
            // A cancelled or failed capture leaves no file behind for the gallery to list.
            file.delete()
        }
        showNewestPhoto()
    }

    // Photo names carry the time they were taken (IMG_yyyyMMdd_HHmmss), so the greatest is the newest.
    private fun showNewestPhoto() {
        // maxOrNull compares whole paths, which share one folder, so the file names decide. With
        // no photos it gives null, and the preview is cleared.
        val newest = PhotoGallery.photoPaths(requireContext()).maxOrNull()
        if (newest != null)
            Glide.with(this).load(File(newest)).into(preview)
        else
            preview.setImageDrawable(null)
    }

    companion object {
        /**
         * Request code that tells this capture's result apart from others.
         */
        private const val TAKE_PHOTO = 1
    }
}
