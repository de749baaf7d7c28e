/*
 * Menu fragment with a "HASHTAGS" navigation bar and two buttons: one opens Hashtagdisplay, the
 * other opens ImageGrid with "INFO_THEME" set to "Wallpaper". Both swap fragments through
 * MainActivity.performTransaction, so the host activity must be a MainActivity, or the cast throws
 * when a button is clicked.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import pt.aldalor.sam_brasil.photos.gallery.ImageGrid

class HashtagMenu : Fragment() {
    private var activity: Activity? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.hashtag_menu, container, false)
        Utils.navigationBar(rootView, "HASHTAGS", getActivity() as Activity)
        // Captured after the navigation bar is set up; the click listeners below read this field
        // instead of calling getActivity.
        activity = getActivity()
        val hashtag = rootView.findViewById<View>(R.id.hashtag) as Button
        val wallpaper = rootView.findViewById<View>(R.id.wallpapers) as Button
        hashtag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as MainActivity).performTransaction(Hashtagdisplay())
            }
        })
        wallpaper.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // ImageGrid receives its theme through its arguments bundle, so this key selects
                // the wallpaper set.
                bundle.putString("INFO_THEME", "Wallpaper")
                val imagegrid = ImageGrid()
                imagegrid.arguments = bundle
                (activity as MainActivity).performTransaction(imagegrid)
            }
        })
        return rootView
    }
}
