/*
 * Hosts a SuperVideoPlayer for one PlanVideo passed as a Serializable extra. onCreate shows the
 * title and slide images, then starts playback at the video's start position with its seek limit.
 * The activity is the player's callback: back, the player's back button and the end of playback
 * all go through finishWithProgress, which reports the position reached. The player is paused in
 * onPause and released in onDestroy.
 */
package com.ixdalio.planmodulekotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.qx.R
import com.longsichao.app.rx.base.image.BaseImage

/**
 * Plays a plan chapter's video with its title and slides. Leaving (back, the player's back or the
 * end of the video) returns RESULT_OK with "ARG_PLAY_PROCESS", the position reached in seconds.
 */
class PlanPlayerActivity : AppCompatActivity(), SuperVideoPlayer.VideoPlayCallback {

    companion object {
        private const val ARG_VIDEO = "ARG_VIDEO"
        private const val ARG_PLAY_PROCESS = "ARG_PLAY_PROCESS"

        /** Starts the player for a result; it may be called from any thread. */
        fun newInstance(activity: Activity, video: PlanVideo) {
            // runOnUiThread runs at once on the main thread and posts to it from any other thread.
            activity.runOnUiThread {
                // The caller matches the result by MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY in
                // onActivityResult.
                activity.startActivityForResult(Intent(activity, PlanPlayerActivity::class.java).putExtra(ARG_VIDEO, video),
                        MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY)
            }
        }
    }

    private lateinit var player: SuperVideoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.plan_player_activity)
        // The cast throws when the extra is missing, so this screen has to be opened through
        // newInstance.
        val video = intent.getSerializableExtra(ARG_VIDEO) as PlanVideo
        findViewById<TextView>(R.id.plan_player_title).text = video.title
        val ppts = findViewById<LinearLayout>(R.id.plan_player_ppts)
        video.ppts?.forEach { url ->
            val image = ImageView(this).apply { adjustViewBounds = true }
            // Each slide gets a full-width ImageView whose height follows the image's proportions
            // through adjustViewBounds.
            ppts.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            BaseImage.showImage(url, image)
        }
        player = findViewById(R.id.plan_player_video)
        player.setVideoPlayCallback(this)
        player.limitSeek = video.limitSeek
        player.playVideo(video.videoUrl ?: "", video.startPosition)
    }

    override fun onPause() {
        super.onPause()
        // Pausing stores the position in the player, so a later finish reports where the user
        // stopped.
        player.pausePlay()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finishWithProgress()
    }

    private fun finishWithProgress() {
        // Read before finish, while the player still holds its position; after completion it
        // equals the duration.
        setResult(Activity.RESULT_OK, Intent().putExtra(ARG_PLAY_PROCESS, player.currentPosition))
        finish()
    }

    override fun onFileNotFound() {
        // Errors only toast; the screen stays open, so the user leaves with back and still reports
        // a position.
        Toast.makeText(this, R.string.media_file_not_found, Toast.LENGTH_SHORT).show()
    }

    override fun onNetDisconnect() {
        Toast.makeText(this, R.string.media_net_disconnect, Toast.LENGTH_SHORT).show()
    }

    override fun onPlayFinish() = finishWithProgress()

    /**
     * Fullscreen, begin and progress events need no handling on this screen.
     */
    override fun onSwitchPageType() {}

    override fun onPlayBegin() {}

    override fun onProgress(duration: Int, progress: Int) {}

    override fun onBack() = finishWithProgress()
}
