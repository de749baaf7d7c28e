/*
 * Shows a menu of three travel options, and each button opens a ComoChegarDetail fragment set up
 * through its arguments Bundle. Each click stores a display title under "theme", a filter tag
 * under "subcat" and a mode code under "ComoChegar". The detail screen reads these back by those
 * exact keys. The host activity must be a MainActivity, which performs the fragment transaction.
 */
package pt.aldalor.sam_brasil.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class ComoChegar: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rootView:View = inflater.inflate(R.layout.como_chegar, container,false)

        initButtons(rootView)
        Utils.navigationBar(rootView,getString(R.string.info_como_chegar),requireActivity())
        return rootView
    }

    private fun initButtons(v: View) {
        // The "ComoChegar" value is later added to the maps URIs unchanged as the travel mode.
        v.findViewById<View>(R.id.pe).setOnClickListener {
            val args = Bundle()
            args.putString("theme", "A PÉ")
            args.putString("subcat", "APE")
            args.putString("ComoChegar", "w")
            val detailfragment = ComoChegarDetail()
            detailfragment.arguments = args
            (activity as MainActivity).performTransaction(detailfragment)

        }

        // This button and the autocarro one both pass "r", so they differ only in title and
        // database tag.
        v.findViewById<View>(R.id.metro).setOnClickListener {
            val args = Bundle()
            args.putString("theme", "DE METRÔ")
            args.putString("subcat", "DEMETRO")
            args.putString("ComoChegar", "r")
            val detailfragment = ComoChegarDetail()
            detailfragment.arguments = args
            (activity as MainActivity).performTransaction(detailfragment)
        }

        v.findViewById<View>(R.id.autocarro).setOnClickListener {
            val args = Bundle()
            args.putString("theme", "DE ÔNIBUS")
            args.putString("subcat", "DEAUTOCARRO")
            args.putString("ComoChegar", "r")
            val detailfragment = ComoChegarDetail()
            detailfragment.arguments = args
            (activity as MainActivity).performTransaction(detailfragment)
        }
    }
}
