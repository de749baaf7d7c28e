/*
 * Shows the detail page of one info record chosen by the "id" argument, building on
 * DetailFragment's hooks. onCreateView inflates the layout, loads the item from the info DAO and
 * picks the theme, then hands the view to setLayout. setContent fills in the author, title and
 * subtitle from the item's stored options, and setBottomButtons wires up the video button.
 */
package pt.aldalor.sam_brasil.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class InfoDetailFragment : DetailFragment() {

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		// Returns no view when there is no container. Otherwise the container is used only as this
		// check, because the variable is then replaced by the inflated layout.
		var rootView: View = container ?: return null

		rootView =
			inflater.inflate(R.layout.detail_view, container, false)

		val args: Bundle

		try {
			args = this.arguments ?: return null
			val itemId = args.getInt("id")
			// The theme argument is required. Only SQLException is caught below.
			theme = args.getString("theme")!!
			this.item = App.instance.database.infoDao.queryForId(itemId)

			// Items opened from notifications use the item's own category as their theme.
			if (theme == getString(R.string.notifications) && item is InfoItem) {
				theme = (this.item as InfoItem).category
			}
		} catch (e: SQLException) {
			// After a failed query the layout is still built.
			e.printStackTrace()
		}

		val activity = requireActivity()

		setLayout(rootView, activity)

		return rootView
	}

	override fun setContent(rootView: View) {
		super.setContent(rootView)

		// This assumes the loaded item is an InfoItem.
		val infoItem = item as InfoItem

		val author = rootView.findViewById<TextView>(R.id.author)
		val authorName = Utils.getValueFrom(infoItem.optionsStored, "Autor")
		// If the "Autor" option is missing, the author text is left as the layout has it.
		if (authorName != null) {
			author.text = String.format(resources.getString(R.string.by_author), authorName)
		}

		val titleView = rootView.findViewById<TextView>(R.id.title_main)

		if (infoItem.isShowTitle) {
			titleView.text = infoItem.title
			titleView.visibility = View.VISIBLE
		} else {
			titleView.visibility = View.GONE
			val parent = rootView.findViewById<LinearLayout>(R.id.date_parent)
			// With the title hidden, the date row gets a 10dp bottom margin. This assumes its
			// parent lays it out with RelativeLayout parameters.
			var params = parent.layoutParams as RelativeLayout.LayoutParams
			params.bottomMargin = Utils.dpToPx(10, activity)
			rootView.findViewById<LinearLayout>(R.id.date_parent).layoutParams = params
		}

		val subtitle = Utils.getValueFrom(infoItem.optionsStored, "Subtitle")
		val subtitleView = rootView.findViewById<TextView>(R.id.subtitle)

		// A missing or empty subtitle hides its view.
		if(subtitle==null||subtitle.isEmpty()) {
			subtitleView.visibility = View.GONE
		} else {
			subtitleView.text = subtitle
			subtitleView.visibility = View.VISIBLE
		}

	}

	override fun setBottomButtons(v: View) {
		super.setBottomButtons(v)

		val infoItem = item as InfoItem

		val hostActivity = requireActivity()

		val youtubeLinkButtonIcon = v.findViewById<ImageView>(R.id.video_button_icon)

		val linkIdentifier = "Video Link"

		val youtubeLinkButton = v.findViewById<View>(R.id.video_button)

		// The icon, the button and the "Video Link" key are all handed to Utils, which sets up the
		// video action.
		Utils.startYoutubeWithFullscreenOption(hostActivity, infoItem, youtubeLinkButtonIcon, youtubeLinkButton, linkIdentifier)

	}
}
