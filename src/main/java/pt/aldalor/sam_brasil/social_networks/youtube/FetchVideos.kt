/*
 * Requests one page of a channel's newest search results from the YouTube Data API on a Needle
 * background thread. It keeps only entries that carry a videoId and turns each into a VideoItem.
 * The listener's postExecuteMethod then runs on the activity's UI thread with the list, the
 * answer's nextPageToken and isChannel, which is passed through unchanged. Any exception in the
 * request or the parsing is printed. The items gathered up to that point are still delivered, with
 * whatever token was read before the failure.
 */
package pt.aldalor.sam_brasil.social_networks.youtube

import android.app.Activity
import android.net.Uri
import java.net.URL
import needle.Needle
import org.json.JSONObject
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.YOUTUBE_DEV_KEY
import pt.aldalor.sam_brasil.dateFormat
import pt.aldalor.sam_brasil.dayFormat

/**
 * Asks the YouTube Data API (search, newest first) for a channel's videos off the main thread and
 * hands them to the listener on the activity's UI thread. A failed request answers an empty list.
 * pageToken asks for the page after the one that gave it.
 */
class FetchVideos(
        private val listener: IYoutube,
        private val activity: Activity?,
        private val channelId: String?,
        private val isChannel: Boolean,
        private val maxResults: Int = 20,
        private val pageToken: String? = null
) {

    fun execute() {
        // Network reads are not allowed on the Android main thread, so the request and the parsing
        // run on Needle's background executor.
        Needle.onBackgroundThread().execute {
            val videos = ArrayList<VideoItem>()
            var nextPageToken: String? = null
            try {
                // A null channelId is sent as an empty parameter rather than being left out.
                val uri = Uri.parse(BuildConfig.YOUTUBE_API_URL + "youtube/v3/search").buildUpon()
                        .appendQueryParameter("part", "snippet")
                        .appendQueryParameter("order", "date")
                        .appendQueryParameter("channelId", channelId ?: "")
                        .appendQueryParameter("maxResults", maxResults.toString())
                        .appendQueryParameter("key", YOUTUBE_DEV_KEY)
                // The first call passes no token; a later call passes the token from the previous
                // answer.
                if (pageToken != null)
                    uri.appendQueryParameter("pageToken", pageToken)

                val json = JSONObject(URL(uri.build().toString()).readText())
                // The API leaves this key out on the last page, so a null token tells the caller
                // there is nothing more.
                nextPageToken = if (json.has("nextPageToken")) json.getString("nextPageToken") else null
                val items = json.getJSONArray("items")
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    // Channels and playlists of the channel also come back; only videos have a videoId.
                    val videoId = item.getJSONObject("id").optString("videoId")
                    if (videoId.isEmpty()) continue
                    val snippet = item.getJSONObject("snippet")
                    val published = snippet.optString("publishedAt")
                    // The thumbnail is the medium one, or null when any level is missing; the date
                    // is parsed with dateFormat and written again with dayFormat.
                    videos.add(VideoItem(videoId,
                            snippet.optJSONObject("thumbnails")?.optJSONObject("medium")?.optString("url"),
                            snippet.optString("title"),
                            snippet.optString("description"),
                            dateFormat.parse(published)?.let { dayFormat.format(it) }))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // When activity is null, the listener is never called and the fetched page is dropped.
            activity?.runOnUiThread { listener.postExecuteMethod(videos, nextPageToken, isChannel) }
        }
    }
}
