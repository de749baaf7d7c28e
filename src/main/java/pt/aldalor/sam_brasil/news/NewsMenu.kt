/*
 * Shows the top-level highlights menu with three buttons. The news and partners buttons each open
 * a DetailedList keyed only by INFO_THEME. The curiosities button opens the CuriosidadesMenu
 * submenu instead. Every listener hands its new fragment to the host, cast to MainActivity.
 */
package pt.aldalor.sam_brasil.news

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

class NewsMenu : Fragment() {
    private var hostActivity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.news_menu, container, false)
        hostActivity = activity
        Utils.navigationBar(view, "DESTAQUES", requireActivity())
        val news = view.findViewById<Button>(R.id.noticias)
        val curiosidades = view.findViewById<Button>(R.id.curiosidades)
        val partners = view.findViewById<Button>(R.id.parceiros)

        // Unlike the curiosities entries, this sets no SUBCATEGORY or SUB flag, so DetailedList
        // gets only the theme "Noticias".
        news.setOnClickListener {
            val detailedList = DetailedList()
            val bundle = Bundle().apply {
                putString("INFO_THEME", "Noticias")
            }
            detailedList.arguments = bundle
            (hostActivity as MainActivity).performTransaction(detailedList)
        }
        curiosidades.setOnClickListener {
            val curiosidades = CuriosidadesMenu()
            (hostActivity as MainActivity).performTransaction(curiosidades)
        }
        // The partners theme comes from the string resource R.string.parceiros rather than a
        // literal, so its text follows the app's resources.
        partners.setOnClickListener {
            val bundle = Bundle().apply {
                putString("INFO_THEME", getString(R.string.parceiros))
            }
            val partners = DetailedList()
            partners.arguments = bundle
            (hostActivity as MainActivity).performTransaction(partners)
        }
        return view
    }
}
