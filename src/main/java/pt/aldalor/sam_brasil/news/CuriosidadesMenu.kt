/*
 * Shows a menu of three buttons, each opening a DetailedList for one subcategory of the
 * "Curiosidades" theme. onCreateView inflates the layout and keeps the host activity. It then
 * wires each button to build an argument Bundle and pass the new fragment to
 * MainActivity.performTransaction.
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

class CuriosidadesMenu : Fragment() {
    /**
     * Set in onCreateView and read by the click listeners. It is cast to MainActivity, so any
     * other host would throw ClassCastException on the first click.
     */
    private var hostActivity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.curiosidades_menu, container, false)
        hostActivity = activity
        Utils.navigationBar(view, "CURIOSIDADES", requireActivity())
        val lifestyle = view.findViewById<Button>(R.id.lifestyle)
        val nutritionLife = view.findViewById<Button>(R.id.nutricao)
        val inspirations = view.findViewById<Button>(R.id.inspiracoes)

        // All three listeners send INFO_THEME "Curiosidades" with SUB true, and only SUBCATEGORY
        // differs. Here it is "Lifestyle", so DetailedList receives both the theme and a
        // subcategory.
        lifestyle.setOnClickListener {
            val detailedList = DetailedList()
            val bundle = Bundle().apply {
                putString("INFO_THEME", "Curiosidades")
                putString("SUBCATEGORY", "Lifestyle")
                putBoolean("SUB", true)
            }
            // Arguments are attached before the transaction, so they are in place when the
            // fragment is added.
            detailedList.arguments = bundle
            (hostActivity as MainActivity).performTransaction(detailedList)
        }
        nutritionLife.setOnClickListener {
            val detailedList = DetailedList()
            val bundle = Bundle().apply {
                putString("INFO_THEME", "Curiosidades")
                putString("SUBCATEGORY", "Nutrição e bem-estar")
                putBoolean("SUB", true)
            }
            detailedList.arguments = bundle
            (hostActivity as MainActivity).performTransaction(detailedList)
        }
        inspirations.setOnClickListener {
            val detailedList = DetailedList()
            val bundle = Bundle().apply {
                putString("INFO_THEME", "Curiosidades")
                putString("SUBCATEGORY", "Inspirações")
                putBoolean("SUB", true)
            }
            detailedList.arguments = bundle
            (hostActivity as MainActivity).performTransaction(detailedList)
        }
        return view
    }
}
