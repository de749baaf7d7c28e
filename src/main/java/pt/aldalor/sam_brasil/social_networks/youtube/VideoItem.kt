package pt.aldalor.sam_brasil.social_networks.youtube

import java.io.Serializable

/**
 * One video of a channel: its id, thumbnail URL, title, description and publication day.
 * Serializable, so a list of them fits in a Bundle.
 */
class VideoItem(
        val idVideo: String,
        val thumbnail: String?,
        val name: String?,
        val description: String?,
        val date: String?
) : Serializable
