/*
 * Shows the pictures in the app-named folder under the shared Pictures directory as a swipeable
 * full-screen pager, and lets the user share or delete the picture on screen. onCreateView fills
 * the path list before it attaches the adapter, because the adapter reads that same list by index.
 * The pager's current index then picks the path for sharing, for deleting and for saved state.
 * When the storage check does not pass, onRequestPermissionsResult can start the share instead.
 */
package pt.aldalor.sam_brasil.selfie

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.ArrayList
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.STORAGE_PERMISSIONS
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.photos.selfie.PhotoGallery

class ImagePager : Fragment() {
    private var pager: ViewPager? = null
    private var images: ArrayList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.image_pager, container, false);

        //Set the navigation bar
        Utils.navigationBar(view, getString(R.string.selfies_label), activity!!)
        //Set buttons onClick
        setButtonsOnClick(view)
        //Fetch paths of all saved images
        fetchPhotoPaths()
        // The "PagerPosition" argument gives the first page, and a saved state replaces it so the
        // page the user reached survives recreation.
        var position  = arguments!!.getInt("PagerPosition", 0) //returns 0 if the key is missing

        if (savedInstanceState != null)
            position = savedInstanceState.getInt(STATE_POSITION)

        pager = view.findViewById(R.id.pager)
        pager!!.adapter = ImagePagerAdapter()
        // currentItem is set only after the adapter is attached, so ViewPager can limit the index
        // to the pages that exist.
        pager!!.currentItem = position

        return view
    }

    /**
     * Rebuilds the list each time the view is created. A missing folder is created first, so a
     * first run gets an empty list. A null from listFiles also leaves the list empty. Only names
     * with a dot are kept, so "IMG_1.jpg" stays and "tmp" is skipped, in the order listFiles
     * returns them.
     */
    private fun fetchPhotoPaths() {
        images = ArrayList()

        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))

        if (!directory.exists()) {
            directory.mkdirs()
        }

        val files = directory.listFiles()

        files?.forEach {
            if (it.name.contains(".")) {
                images!!.add(it.path)
            }
        }
    }

    /**
     * Stores the page index that onCreateView reads back when the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_POSITION, pager!!.currentItem)
    }

    private fun setButtonsOnClick(v: View) {
        //Delete button
        v.findViewById<ImageView>(R.id.button_removepicture).setOnClickListener { showConfirmDeletionDialog() }
        //Share Image button
        v.findViewById<ImageView>(R.id.button_share_picture).setOnClickListener {
            // The share runs at once only when the check passes, and otherwise the permission
            // result handler below can start it.
            if (Utils.checkStoragePermissions(this)) {
                shareImage()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A different request code or a refused grant shows a toast and opens the app's details
        // screen.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    private fun shareImage() {
        try {
            // Any failure here, such as an index into an empty list or a URI that FileProvider
            // will not build, is caught and only printed. The MIME type is always "image/png"
            // whatever the file extension.
            val filePath = images!![pager!!.currentItem]
            val imgFile = File(filePath)
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "image/png"
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", imgFile))
            startActivity(share)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showConfirmDeletionDialog() {
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.confirm_delete_photo))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.sim))
                { _, _ ->
                    val filePath = images!![pager!!.currentItem]
                    File(filePath).delete()
                    // The gallery fragment is looked up by the tag "PhotoGallery" and given the
                    // removed path. The back press then closes this pager, so its own list is
                    // never updated after a delete.
                    val photoGallery = activity!!.supportFragmentManager.findFragmentByTag("PhotoGallery") as PhotoGallery
                    photoGallery.refreshView(filePath)
                    activity!!.onBackPressed()
                }
                .show()
    }

    /**
     * Reads the fragment's images list directly, so the page count is that list's size at each
     * call.
     */
    private inner class ImagePagerAdapter : PagerAdapter() {
        private val inflater: LayoutInflater = activity!!.layoutInflater

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return images!!.size
        }

        /**
         * Each page inflates its own layout, and Glide loads the file into it, showing the
         * placeholder drawable while it loads. The layout is also the key object, which
         * isViewFromObject matches and destroyItem removes.
         */
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val imageLayout = inflater.inflate(R.layout.image_fullscreen, view, false)
            val imageView = imageLayout.findViewById<ImageView>(R.id.image)

            Glide.with(this@ImagePager)
                    .load(File(images!![position]))
                    .apply(RequestOptions()
                            .centerCrop()
                            .centerInside()
                            .placeholder(R.drawable.image_not_found))
                    .into(imageView)

            view.addView(imageLayout, 0)
            return imageLayout
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun finishUpdate(container: View) {}

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

        /**
         * The adapter keeps no state of its own, because the fragment saves the page index.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun startUpdate(container: View) {}
    }

    companion object {
        /**
         * Bundle key for the current page index.
         */
        private val STATE_POSITION = "STATE_POSITION"
    }
}
