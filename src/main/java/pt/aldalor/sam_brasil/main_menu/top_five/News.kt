/*
 * Builds the news section of the main menu: it loads a limited number of news items from the app
 * database and shows each as a row in the child container, followed by a row that opens the full
 * news screen. When nothing is found, a single "no content" placeholder is shown instead. A row
 * shows an image, title, optional subtitle from stored options, like count and date, and a tap
 * opens that item's detail screen.
 */
package pt.aldalor.sam_brasil.main_menu.top_five

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.main_menu.MAX_ELEMENTS
import pt.aldalor.sam_brasil.main_menu.NEWS_THEME
import pt.aldalor.sam_brasil.main_menu.SUBTITLE

class News : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.top_five_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dataList: List<InfoItem>

        // Clears the container first so it holds only the rows built in this call.
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()
        val database = App.instance.database
        // Passes the category column with NEWS_THEME as its value, MAX_ELEMENTS as the limit and
        // "createdOn" as the ordering column.
        dataList = database.getInfoItemsFiltered("category", NEWS_THEME, MAX_ELEMENTS, "createdOn", false)

        // With no items, only the placeholder is added and no "see more" row follows.
        if (dataList.isEmpty()) {
            val layoutToFill = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(requireActivity(), layoutToFill)
            // Set after inflation because inflating with a null parent leaves the view without
            // layout params.
            layoutToFill.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.findViewById<LinearLayout>(R.id.child_container).addView(layoutToFill)
        } else {
            // Rows are added in list order, one inflated layout per item.
            for (i in 0 until dataList.size) {
                val layoutToFill = layoutInflater.inflate(R.layout.listview_item, null)

                val currentItem = dataList[i]
                // A failed image load is only printed, so the row is still added with its text
                // fields.
                try {
                    Utils.fillImageView(this, layoutToFill.findViewById(R.id.image) as ImageView, currentItem, goToFullscreen = false, hideIfNullImage = false, isCircle = false)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }


                val title = layoutToFill.findViewById<TextView>(R.id.title)
                title.text = currentItem.title

                val subTitle = Utils.getValueFrom(currentItem.optionsStored, SUBTITLE)
                // INVISIBLE, unlike GONE, keeps the subtitle's space, so rows with and without a
                // subtitle keep the same layout.
                if (subTitle == null || subTitle.isEmpty()) {
                    layoutToFill.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                } else {
                    layoutToFill.findViewById<TextView>(R.id.subtitle).text = subTitle
                    layoutToFill.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
                }

                layoutToFill.findViewById<TextView>(R.id.likes).text = currentItem.likes.toString()
                layoutToFill.findViewById<TextView>(R.id.date).text = currentItem.formatedDate

                // Each listener captures its own currentItem, so a tap opens the item of that row.
                layoutToFill.setOnClickListener {
                    Utils.startDetailFragment(activity as MainActivity, currentItem, NEWS_THEME)
                }


                view.findViewById<LinearLayout>(R.id.child_container).addView(layoutToFill)
            }

            // Appended after the loop, so it is always the last child.
            val seeMore = layoutInflater.inflate(R.layout.layout_see_more, null)
            seeMore.setOnClickListener {
                (activity as MainActivity).goToNews()
            }
            view.findViewById<LinearLayout>(R.id.child_container).addView(seeMore)
        }

    }


}
