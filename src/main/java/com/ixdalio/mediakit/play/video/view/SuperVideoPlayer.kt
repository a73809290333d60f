/*
 * Wraps a MediaPlayer behind a surface and simple controls. playVideo builds a new player and
 * prepares it asynchronously, the prepared listener seeks to the start position and calls
 * goOnPlay, and pausePlay, release and the completion and error listeners stop it. While playing,
 * a one-second ticker on the main-thread handler updates position and furthest, redraws the time
 * and reports progress. position, duration and furthest are whole seconds, and furthest is also
 * written to the MediaKit progress record under the URL, so a later play of the same URL starts
 * with it.
 */
package com.ixdalio.mediakit.play.video.view

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R

/**
 * Plays one video URL with a play/pause button, a seek bar, the time and a back button, and
 * reports through VideoPlayCallback. It keeps the furthest point played per URL; with limitSeek
 * the seek bar cannot go past it. The layout's fullscreen and speed buttons stay hidden unless a
 * subclass shows them.
 */
open class SuperVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    interface VideoPlayCallback {
        fun onFileNotFound()
        fun onNetDisconnect()
        fun onPlayFinish()
        fun onSwitchPageType()
        fun onPlayBegin()
        /** Every second while playing; both in seconds. */
        fun onProgress(duration: Int, progress: Int)
        fun onSwitchPip() {}
        fun onBack()
    }

    /** True: seeking forward past the furthest point played is refused. */
    var limitSeek = false

    private var callback: VideoPlayCallback? = null
    protected var player: MediaPlayer? = null
    private var surface: SurfaceHolder? = null
    private var url: String? = null
    /**
     * Set by the prepared listener and cleared by release; seeking, starting and reading the live
     * position all wait for it.
     */
    private var prepared = false
    /**
     * True while the user holds the seek bar, so showTime does not move the thumb under their
     * finger.
     */
    private var dragging = false
    private var duration = 0
    /**
     * Last known position in seconds, used whenever the player cannot be asked (not prepared,
     * paused or released).
     */
    private var position = 0
    /**
     * Furthest second reached for the current url; within one play it is only raised.
     */
    private var furthest = 0

    private val record = MediaKit.progressRecord(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every second until removed; goOnPlay posts it, and pausePlay, release and
     * completion remove it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            position = currentPosition
            if (position > furthest) {
                furthest = position
                // Written on each new maximum, so the record grows while the video plays and not
                // only at its end.
                record.edit().putInt(url, furthest).apply()
            }
            showTime()
            callback?.onProgress(duration, position)
            handler.postDelayed(this, 1000)
        }
    }

    private val playButton: Button
    protected val seekBar: SeekBar
    private val timeText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.media_super_video_player, this, true)
        playButton = findViewById(R.id.media_play)
        seekBar = findViewById(R.id.media_seek)
        timeText = findViewById(R.id.media_time)
        // The surface may be created before or after playVideo; whichever comes second attaches
        // the display.
        findViewById<SurfaceView>(R.id.media_surface).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surface = holder
                player?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surface = null
                player?.setDisplay(null)
            }
        })
        findViewById<Button>(R.id.media_back).setOnClickListener { callback?.onBack() }
        findViewById<Button>(R.id.media_fullscreen).setOnClickListener { callback?.onSwitchPageType() }
        playButton.setOnClickListener { if (player?.isPlaying == true) pausePlay() else goOnPlay() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                dragging = false
                // With limitSeek the drop point is clamped: furthest 90 and a drag to 300 seeks to
                // 90, while dragging back below 90 is kept as it is.
                val target = if (limitSeek) minOf(bar.progress, furthest) else bar.progress
                // Before preparation a drag changes nothing; showTime then puts the thumb back to
                // position.
                if (prepared) {
                    player?.seekTo(target * 1000)
                    position = target
                }
                showTime()
            }
        })
    }

    fun setVideoPlayCallback(callback: VideoPlayCallback?) {
        this.callback = callback
    }

    /** The position reached, in seconds. */
    val currentPosition: Int
        get() = player?.takeIf { prepared && it.isPlaying }?.let { it.currentPosition / 1000 } ?: position

    /** Plays url from positionSec seconds. */
    fun playVideo(url: String, positionSec: Int) {
        // Frees any previous player first, so a second playVideo never leaves the old MediaPlayer
        // running.
        release()
        this.url = url
        position = positionSec
        // Example: a start at 40 with 120 recorded gives furthest 120, so a limited seek can still
        // reach 120.
        furthest = maxOf(positionSec, record.getInt(url, 0))
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            prepared = true
            // MediaPlayer reports milliseconds; this class keeps everything in whole seconds.
            duration = it.duration / 1000
            seekBar.max = duration
            // Seeks before starting so that playback begins at the requested second.
            if (position > 0) it.seekTo(position * 1000)
            goOnPlay()
            callback?.onPlayBegin()
        }
        mp.setOnCompletionListener {
            handler.removeCallbacks(ticker)
            // The end counts as watched in full, so furthest becomes the duration and is saved; a
            // later playVideo of this URL then lets limitSeek reach the end.
            position = duration
            furthest = duration
            record.edit().putInt(url, furthest).apply()
            playButton.setText(R.string.media_play)
            showTime()
            callback?.onPlayFinish()
        }
        mp.setOnErrorListener { _, _, extra ->
            release()
            // IO and timeout errors are reported as network loss; every other extra code is
            // reported as a missing file.
            if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                callback?.onNetDisconnect()
            } else {
                callback?.onFileNotFound()
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mp.setDataSource(url)
            surface?.let { mp.setDisplay(it) }
            mp.prepareAsync()
        } catch (e: Exception) {
            release()
            callback?.onFileNotFound()
        }
    }

    fun pausePlay() {
        val mp = player ?: return
        // Only a prepared, playing player has a live position worth saving; otherwise position
        // keeps its value.
        if (prepared && mp.isPlaying) {
            position = mp.currentPosition / 1000
            mp.pause()
        }
        handler.removeCallbacks(ticker)
        playButton.setText(R.string.media_play)
    }

    open fun goOnPlay() {
        val mp = player ?: return
        if (!prepared) return
        // Starting at or past the end replays from zero, as after completion, which sets position
        // to the duration.
        if (position >= duration) {
            mp.seekTo(0)
            position = 0
        }
        mp.start()
        playButton.setText(R.string.media_pause)
        // Removing before posting keeps a single ticker even when goOnPlay runs while already
        // playing.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000)
        showTime()
    }

    /** Stops playing and frees the player; call it when the screen goes away. */
    fun release() {
        handler.removeCallbacks(ticker)
        // A released MediaPlayer can't be reused, so the reference is dropped and prepared reset;
        // position stays for currentPosition.
        player?.release()
        player = null
        prepared = false
        playButton.setText(R.string.media_play)
    }

    private fun showTime() {
        // position is in seconds, matching seekBar.max, which the prepared listener set to the
        // duration.
        if (!dragging) seekBar.progress = position
        timeText.text = String.format("%02d:%02d/%02d:%02d", position / 60, position % 60, duration / 60, duration % 60)
    }
}
