/*
 * Lists the rooms for one selected day. It reads SelectedDay and NavbarTitle from the arguments
 * and converts the day into the backOffice dayFormat once. That result is captured by three room
 * buttons. Each button queries the current calendar events for its room and that day, then opens a
 * Calendar fragment built from the results.
 */
package pt.aldalor.sam_brasil.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList

class CalendarLocalList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.calendar_local_list, container, false)

        // Arguments are required. CalendarDayList sets both keys before it navigates here.
        val arguments = arguments!!
        val day = arguments.getString("SelectedDay")
        val title = arguments.getString("NavbarTitle")!!

        Utils.navigationBar(view, title, activity!!)

        // This stays null if parsing fails, and null is then passed to every room query.
        var formattedDay: String? = null

        try {
            // The year 2019 is appended because SelectedDay carries only day and month. For
            // example, "16/04" becomes "16/04/2019", which is parsed and then re-formatted with
            // the backOffice dayFormat.
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            val date = sdf.parse(day!! + "/2019")
            formattedDay = App.instance.backOffice.dayFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        view.findViewById<View>(R.id.button0).setOnClickListener {
            try {
                // The same room key string goes to both the query and Calendar.newInstance, so the
                // two must match. The cast requires the query to return an ArrayList.
                val calendarItems = App.instance.database.getCurrentCalendarEvents("AUDITORIO", formattedDay)
                val newInstance = Calendar.newInstance(calendarItems as ArrayList<CalendarItem>, day, "AUDITORIO")
                (activity as MainActivity).performTransaction(newInstance)
            } catch (e1: SQLException) {
                // The failure is only logged, so the tap leaves the screen unchanged.
                e1.printStackTrace()
            }
        }

        view.findViewById<View>(R.id.button1).setOnClickListener {
            try {
                // The SALAA and SALAB handlers repeat the AUDITORIO logic with a different room
                // key.
                val calendarItems = App.instance.database.getCurrentCalendarEvents("SALAA", formattedDay)
                val newInstance = Calendar.newInstance(calendarItems as ArrayList<CalendarItem>, day, "SALAA")
                (activity as MainActivity).performTransaction(newInstance)
            } catch (e1: SQLException) {
                e1.printStackTrace()
            }
        }

        view.findViewById<View>(R.id.button2).setOnClickListener {
            try {
                val calendarItems = App.instance.database.getCurrentCalendarEvents("SALAB", formattedDay)
                val newInstance = Calendar.newInstance(calendarItems as ArrayList<CalendarItem>, day, "SALAB")
                (activity as MainActivity).performTransaction(newInstance)
            } catch (e1: SQLException) {
                e1.printStackTrace()
            }
        }

        return view
    }

}
