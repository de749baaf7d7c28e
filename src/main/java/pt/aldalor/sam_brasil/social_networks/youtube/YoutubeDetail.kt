/*
 * Shows one video in a YouTube player embedded as a child fragment, with a navigation bar when a
 * theme title is given. onCreateView reads the video id and title from the arguments, then finds
 * or adds the player fragment and initializes it with the developer key. The listener cues the
 * video only on a fresh, non-restored player and hides the fullscreen button.
 */
package pt.aldalor.sam_brasil.social_networks.youtube

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.YOUTUBE_DEV_KEY

class YoutubeDetail : Fragment() {

    private var youtubePlayer: YouTubePlayer? = null
    private var videoid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_youtube_detail, container, false)
        if(arguments != null){
            // Read before initialize so the listener sees it; a missing VIDEOID leaves it null and
            // nothing is cued.
            videoid = requireArguments().getString("VIDEOID")
            if(requireArguments().getString("INFO_THEME") != null){
                Utils.navigationBar(view, requireArguments().getString("INFO_THEME")!!, requireActivity())
            }
        }
        // The player is added only on first creation; on recreation the child fragment manager
        // already holds it, and that one is initialized again.
        val youTubeView = childFragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerSupportFragment?
            ?: YouTubePlayerSupportFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the add go through even after state has been saved, though
        // the add is then not part of any state restored later.
        if (!youTubeView.isAdded) transaction.add(R.id.youtube_fragment, youTubeView).commitAllowingStateLoss()
        youTubeView.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
                // When wasRestored is true the player brings back its own video and position, and
                // cueing again would reset them.
                if (!wasRestored) {
                    if (videoid != null) {
                        youtubePlayer = player
                        youtubePlayer!!.addFullscreenControlFlag(8)
                        youtubePlayer!!.setShowFullscreenButton(false)
                        // cueVideo loads the video without starting playback; the user starts it.
                        youtubePlayer!!.cueVideo(videoid)
                    }
                }
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                // The reference is dropped so no failed player is kept; the player area stays
                // empty.
                youtubePlayer = null
            }
        })
        return view
    }
}
