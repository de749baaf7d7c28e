/*
 * Lists the photo files each time the view is made, shows them in a grid through Glide, and hands
 * the tapped position to ImagePager. photos is shared by the grid, the adapter and refreshView.
 * Removing a path and notifying the adapter is therefore all a deletion needs.
 */
package pt.aldalor.sam_brasil.photos.selfie

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File

import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.selfie.ImagePager

/**
 * Grid of the photos taken. A tap opens ImagePager at that photo, so the grid lists the files in
 * the order ImagePager does. ImagePager calls refreshView after deleting one.
 */
class PhotoGallery : Fragment() {

    val photos = ArrayList<String>()
    private val adapter = PhotoAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_photo_gallery, container, false)
        Utils.navigationBar(v, getString(R.string.selfies_label), requireActivity())

        // Cleared first, so a re-created view doesn't list each photo twice.
        photos.clear()
        photos.addAll(photoPaths(requireContext()))
        val grid = v.findViewById<GridView>(R.id.photo_grid)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            val args = Bundle()
            // Only the position is passed, so it points at the right photo only while ImagePager
            // lists the same files in the same order.
            args.putInt("PagerPosition", position)
            val pager = ImagePager()
            pager.arguments = args
            (activity as MainActivity).performTransaction(pager)
        }
        return v
    }

    /** The file at filePath was deleted. */
    fun refreshView(filePath: String) {
        // Removes by value; a path not in the list leaves the grid unchanged.
        photos.remove(filePath)
        adapter.notifyDataSetChanged()
    }

    inner class PhotoAdapter : BaseAdapter() {
        override fun getCount(): Int = photos.size

        override fun getItem(position: Int): Any = photos[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled cell when the grid offers one. New cells fill the column width and
            // are 120 dp tall.
            val image = convertView as ImageView? ?: ImageView(activity).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dpToPx(120, activity))
            }
            // Loads follow this fragment's lifecycle. image_not_found shows while each file loads,
            // centre-cropped into the cell.
            Glide.with(this@PhotoGallery)
                    .load(File(photos[position]))
                    .apply(RequestOptions().centerCrop().placeholder(R.drawable.image_not_found))
                    .into(image)
            return image
        }
    }

    companion object {
        /** As ImagePager lists them: the files with an extension in Pictures/<app name>. */
        fun photoPaths(context: Context): ArrayList<String> {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
            val paths = ArrayList<String>()
            // listFiles gives null when the folder is missing or unreadable, which yields an empty
            // list. Its order is passed on as it comes.
            directory.listFiles()?.forEach {
                // Names without a dot are left out: IMG_1.jpg is listed, but a file named IMG_1 is
                // not.
                if (it.name.contains("."))
                    paths.add(it.path)
            }
            return paths
        }
    }
}
