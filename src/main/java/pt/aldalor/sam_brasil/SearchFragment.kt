/*
 * On each edit, filters the infos and events that were read from the database when the view was
 * made. It compares accent-free, lowercase forms of the query and of each title. results and the
 * adapter's rows stay in the same order, so a tapped row's position picks its item from results.
 */
package pt.aldalor.sam_brasil

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView

import androidx.fragment.app.Fragment

import java.text.Normalizer

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item

/**
 * Search of the stored infos and events by title, ignoring case and accents. A result closes the
 * search and opens the item's detail.
 */
class SearchFragment : Fragment() {

    /** Results of the last query, in the order shown. */
    val results = ArrayList<Item>()
    private val items = ArrayList<Item>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_search, container, false)
        // Infos come before events, and results keep that order. Each new view adds the rows
        // again.
        items.addAll(App.instance.database.infoDao.queryForAll())
        items.addAll(App.instance.database.calendarDao.queryForAll())

        val adapter = ArrayAdapter<String>(requireActivity(), android.R.layout.simple_list_item_1)
        val list = v.findViewById<ListView>(R.id.search_results)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> open(results[position]) }

        v.findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Trimmed first, so a query of only spaces empties the list. For example, "
                // Música " becomes "musica" and matches a title "MUSICA ao vivo".
                val query = normalize(s.toString().trim())
                results.clear()
                if (query.isNotEmpty())
                    // Items without a title are skipped, so the adapter never gets a null row.
                    items.filterTo(results) { it.title != null && normalize(it.title).contains(query) }
                adapter.clear()
                adapter.addAll(results.map { it.title })
            }
        })
        return v
    }

    private fun open(item: Item) {
        val activity = activity as MainActivity
        // The search leaves the back stack before the detail opens, so Back from the detail
        // doesn't return to it.
        parentFragmentManager.popBackStack()
        // Anything but an InfoItem takes the calendar label as its theme.
        val theme = if (item is InfoItem) item.category else getString(R.string.calendar_label)
        Utils.startDetailFragment(activity, item, theme)
    }

    private fun normalize(text: String): String {
        // NFD splits each accented letter into a base letter and a combining mark. The regex drops
        // the marks, and lowercase folds case, so "Ação" becomes "acao".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "").lowercase()
    }

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }
}
