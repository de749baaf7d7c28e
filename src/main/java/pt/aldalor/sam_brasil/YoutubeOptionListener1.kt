/*
 * View click listener that starts YoutubeDetailActivity with its stored video id under the
 * "videoId" extra. startYoutubeWithFullscreenOption sets it on the parent view when it reads the
 * link from item options.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.Intent
import android.view.View
import pt.aldalor.sam_brasil.social_networks.youtube.YoutubeDetailActivity

internal class YoutubeOptionListener1(private val activity : Activity, private val videoId: String) : View.OnClickListener {

  override fun onClick(view: View?) {
    val modelIntent = Intent(activity, YoutubeDetailActivity::class.java)
    modelIntent.putExtra("videoId", videoId)
    activity.startActivity(modelIntent)
  }
}
