package com.ixdalio.mediakit.ui.widget

import android.content.Context
import android.media.PlaybackParams
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.qx.R

/**
 * The course player: SuperVideoPlayer with its fullscreen button shown, an optional speed button
 * (1.0x, 1.25x, 1.5x), and pause/resume following the screen's life cycle.
 */
class CourseVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SuperVideoPlayer(context, attrs) {

    private val speeds = floatArrayOf(1f, 1.25f, 1.5f)
    private var speedIndex = 0
    private val speedButton: Button = findViewById(R.id.media_speed)

    /** True when onPause stopped a playing video, so that onResume goes on with it. */
    private var pausedByScreen = false

    init {
        findViewById<View>(R.id.media_fullscreen).visibility = View.VISIBLE
        speedButton.text = "${speeds[speedIndex]}x"
        speedButton.setOnClickListener {
            speedIndex = (speedIndex + 1) % speeds.size
            speedButton.text = "${speeds[speedIndex]}x"
            applySpeed()
        }
    }

    /** False: the seek bar can't be dragged, so the video can't be moved back or forward. */
    fun enableTouchBackForward(enable: Boolean) {
        seekBar.isEnabled = enable
    }

    /** Shows the speed button; playback speed needs API 23. */
    fun enablePlaySpeed(enable: Boolean) {
        speedButton.visibility = if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE
    }

    /** True for a video not yet watched to the end: seeking can't pass the furthest point played. */
    fun firstPlay(first: Boolean = true) {
        limitSeek = first
    }

    fun playCourseVideo(url: String, positionSec: Int) {
        playVideo(url, positionSec)
    }

    /** The controls stay shown whatever isShowController says. */
    fun pausePlay(isShowController: Boolean) {
        pausePlay()
    }

    override fun goOnPlay() {
        super.goOnPlay()
        // A new player starts at 1.0x.
        if (speedIndex != 0) applySpeed()
    }

    fun onResume() {
        if (pausedByScreen) {
            pausedByScreen = false
            goOnPlay()
        }
    }

    fun onPause() {
        if (player?.isPlaying == true) {
            pausedByScreen = true
            pausePlay()
        }
    }

    fun onDestroy() {
        release()
    }

    private fun applySpeed() {
        val mp = player ?: return
        // Setting a speed on a paused player would start it, so only a playing one is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mp.isPlaying) {
            mp.playbackParams = PlaybackParams().setSpeed(speeds[speedIndex])
        }
    }
}
