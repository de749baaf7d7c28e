/*
 * Shows four day buttons for the calendar. Tapping one writes that day's key and navigation-bar
 * label into a Bundle, attaches the Bundle to a CalendarLocalList, and passes that fragment to
 * MainActivity.performTransaction. The Bundle and the fragment are created once in onCreateView
 * and shared by all the listeners.
 */
package pt.aldalor.sam_brasil.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class CalendarDayList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pre_calendar_day, container, false)

        // Each click overwrites both keys in this one Bundle before reattaching it, so the target
        // fragment sees only the values from the last tap.
        val b = Bundle()
        val frag = CalendarLocalList()

        val title = getString(R.string.calendar_label)

        Utils.navigationBar(view, title, activity!!)

        view.findViewById<View>(R.id.button0).setOnClickListener {
            // SelectedDay holds only day and month. CalendarLocalList appends the year before it
            // parses the value, so this must stay in dd/MM form.
            b.putString("SelectedDay", "15/04")
            // NavbarTitle is read with a non-null assertion in CalendarLocalList, so every button
            // must set it.
            b.putString("NavbarTitle", "15 ABRIL")
            frag.arguments = b

            (activity as MainActivity).performTransaction(frag)
        }

        view.findViewById<View>(R.id.button1).setOnClickListener {
            b.putString("SelectedDay", "16/04")
            b.putString("NavbarTitle", "16 ABRIL")
            frag.arguments = b

            (activity as MainActivity).performTransaction(frag)
        }

        view.findViewById<View>(R.id.button2).setOnClickListener {
            b.putString("SelectedDay", "17/04")
            b.putString("NavbarTitle", "17 ABRIL")
            frag.arguments = b

            (activity as MainActivity).performTransaction(frag)
        }

        view.findViewById<View>(R.id.button3).setOnClickListener {
            b.putString("SelectedDay", "18/04")
            b.putString("NavbarTitle", "18 ABRIL")
            frag.arguments = b

            (activity as MainActivity).performTransaction(frag)
        }

        return view
    }
}
