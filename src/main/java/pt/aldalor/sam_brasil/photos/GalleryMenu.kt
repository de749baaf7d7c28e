/*
 * Shows the gallery menu with two buttons, each of which opens another fragment through
 * MainActivity.performTransaction. Each click builds a fresh Bundle whose INFO_THEME tells the
 * target which content to show. The photos button opens ImageGrid with GALERIA_THEME, and the 360
 * button opens DetailedList with the theme "360". The click listeners use the activity captured in
 * onCreateView.
 */
package pt.aldalor.sam_brasil.photos

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.lists.DetailedList
import pt.aldalor.sam_brasil.main_menu.GALERIA_THEME
import pt.aldalor.sam_brasil.photos.gallery.ImageGrid

class GalleryMenu : Fragment() {


    /**
     * Set in onCreateView; the click listeners cast it to MainActivity to run the fragment
     * transaction.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.gallery_menu, container, false)
        Utils.navigationBar(v, "GALERIA",requireActivity())
        activity = getActivity()


        val fotografias = v.findViewById<Button>(R.id.fotografias)
        val fotografias360 = v.findViewById<Button>(R.id.fotografias360)

        fotografias.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                // ImageGrid reads this key. When it is given, ImageGrid lists info items for the
                // theme instead of the raw image table.
                bundle.putString("INFO_THEME", GALERIA_THEME)

                val fragment : Fragment = ImageGrid()
                fragment.arguments = bundle
                (activity as MainActivity).performTransaction(fragment)
            }
        })
        fotografias360.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", "360")

                val fragment = DetailedList()
                fragment.arguments = bundle
                (activity as MainActivity).performTransaction(fragment)
            }
        })
        return v
    }
}
