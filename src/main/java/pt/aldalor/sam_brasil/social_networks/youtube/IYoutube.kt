/*
 * The callback through which FetchVideos hands one fetched page back to its caller.
 */
package pt.aldalor.sam_brasil.social_networks.youtube

/**
 * Answer of FetchVideos, on the UI thread. nextPageToken is null when there is no further page.
 */
interface IYoutube {
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
