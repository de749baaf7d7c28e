/*
 * View click listener that starts YoutubeDetailActivity with the video id it was built with, under
 * the "videoId" extra. startYoutubeWithFullscreenMainMenu attaches it when it reads the link from
 * an item's options.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.Intent
import android.view.View
import pt.aldalor.sam_brasil.social_networks.youtube.YoutubeDetailActivity

internal class YoutubeMainMenuListener1(private val activity : Activity, private val videoId: String) : View.OnClickListener {

  override fun onClick(view: View?) {
    val modelIntent = Intent(activity, YoutubeDetailActivity::class.java)
    modelIntent.putExtra("videoId", videoId)
    activity.startActivity(modelIntent)
  }
}
