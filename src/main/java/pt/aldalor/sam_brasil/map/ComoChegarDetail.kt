/*
 * Displays one travel option. It reads the title, tag and mode from its arguments, loads the
 * matching "ComoChegar" info items from the app database and renders the first one in a WebView.
 * When a stored destination coordinate and a mode are both present, the Google Maps button starts
 * navigation in the Maps app. If no app resolves that intent, it opens a browser map URL instead.
 * A SQLException is only printed, and the inflated view is still returned.
 */
package pt.aldalor.sam_brasil.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class ComoChegarDetail: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rootView:View = inflater.inflate(R.layout.como_chegar_detail, container,false)
        // The stored coordinates use "|" as the separator, which is swapped for "," to suit the
        // map URIs. The value is null when the preference was never set, and that leaves the maps
        // button without a listener.
        val coordinates = App.instance.preferences.getString("PARAMS_COMOCHEGARCOORDS", null)?.replace("|", ",") // Coordinate Symbol

        try{
            val b = arguments
            if(b != null) {
                val title = b.getString("theme")
                val sub = b.getString("subcat")
                // Only the first item of this result is shown, so the query's ordering decides
                // which entry appears.
                val items: List<InfoItem?> = App.instance.database
                        .getInfoItemsFilteredAndTag("category", "ComoChegar", -1, "orderValue", true, sub)
                Utils.navigationBar(rootView,getString(R.string.info_como_chegar),requireActivity())
                // With no matching items, the title, web content and maps button stay unset, but
                // the view is still returned.
                if(items.isNotEmpty()) {
                    val titleView = rootView.findViewById<TextView>(R.id.title_como_chegar)
                    titleView.text = title
                    val webView = rootView.findViewById<WebView>(R.id.web)
                    Utils.setWebview(webView, items[0] as Item)

                    //Google Maps Button
                    try {
                        // The arguments are read again when the button is clicked, so the mode
                        // used is the one in the Bundle at that time.
                        if (coordinates != null && b.getString("ComoChegar") != null) { //If there are values
                            rootView.findViewById<View>(R.id.google_maps).setOnClickListener {
                                // For example, coordinates "1,2" and mode "w" give
                                // "google.navigation:q=1,2&mode=w".
                                val gmmIntentUri = Uri.parse("google.navigation:q=" + coordinates + "&mode=" + b.getString("ComoChegar"))
                                // Create a Uri from an intent string. Use the result to create an Intent.
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                // Make the Intent explicit by setting the Google Maps package
                                mapIntent.setPackage("com.google.android.apps.maps")
                                // Attempt to start an activity that can handle the Intent
                                if (mapIntent.resolveActivity(requireActivity().packageManager) != null) {
                                    startActivity(mapIntent)
                                } else { //Open on a Web Navigator
                                    // The browser fallback sends the same coordinates as daddr and
                                    // the same mode as dirflg.
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + coordinates + "&dirflg=" + b.getString("ComoChegar")))
                                    startActivity(browserIntent)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Without arguments the fragment gets no view at all.
                return null
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return rootView
    }
}
