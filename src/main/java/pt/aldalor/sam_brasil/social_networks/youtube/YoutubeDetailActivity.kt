/*
 * Shows one video in a full activity, reusing the fragment's layout with its toolbar hidden. The
 * video id comes from the "videoId" intent extra, which is a different key from the fragment's
 * "VIDEOID". The player fragment is found or added in the activity's fragment manager and then
 * initialized. The listener cues the video only on a fresh player.
 */
package pt.aldalor.sam_brasil.social_networks.youtube

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.YOUTUBE_DEV_KEY

class YoutubeDetailActivity : AppCompatActivity() {

    private var youtubePlayer: YouTubePlayer? = null
    private var videoid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_youtube_detail)
        if(intent.extras != null){
            // Without this extra, videoid stays null and the player starts with nothing cued.
            videoid = intent.extras!!.getString("videoId")
        }
        val toolbar = findViewById<View>(R.id.toolbar)
        // GONE rather than INVISIBLE, so the toolbar takes no room in the layout.
        toolbar.visibility = View.GONE

        // On recreation the fragment manager already holds the restored player, which is
        // initialized again instead of a second one being added.
        val youTubeView = supportFragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerSupportFragment?
            ?: YouTubePlayerSupportFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        if (!youTubeView.isAdded) transaction.add(R.id.youtube_fragment, youTubeView).commitAllowingStateLoss()
        youTubeView.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
                if (!wasRestored) {
                    if (videoid != null) {
                        youtubePlayer = player
                        // Unlike the fragment, this screen leaves the fullscreen button at the
                        // player's default.
                        youtubePlayer!!.addFullscreenControlFlag(8)
                        youtubePlayer!!.cueVideo(videoid)
                    }
                }
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                youtubePlayer = null
            }
        })
    }
}
