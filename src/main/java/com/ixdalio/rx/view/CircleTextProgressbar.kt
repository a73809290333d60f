/*
 * Draws a grey full ring with an arc in the text colour over it, and centres the seconds left as
 * text. start posts the step runnable, which lowers progress by one every hundredth of timeMillis,
 * redraws and reports until progress reaches 0. stop runs when the view is hidden or detached and
 * removes any pending step.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * A countdown ring: start() counts the progress from where setProgress put it (100 is full) down
 * to 0 over timeMillis, shrinking the ring and showing the seconds left, and reports every step to
 * the listener. Hiding the view stops the countdown.
 */
class CircleTextProgressbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TextView(context, attrs) {

    fun interface OnCountdownProgressListener {
        fun onProgress(what: Int, progress: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    private var lineWidth = 8
    private var timeMillis = 3000L
    private var progress = 100
    private var what = 0
    private var listener: OnCountdownProgressListener? = null

    /**
     * Each run reschedules itself only while progress stays above 0, so the listener's last call
     * carries 0; with timeMillis at 3000, a step comes every 30 ms.
     */
    private val step = object : Runnable {
        override fun run() {
            progress -= 1
            showProgress()
            listener?.onProgress(what, progress)
            if (progress > 0) postDelayed(this, timeMillis / 100)
        }
    }

    init {
        gravity = Gravity.CENTER
        showProgress()
    }

    fun setProgressLineWidth(width: Int) {
        lineWidth = width
        invalidate()
    }

    fun setTimeMillis(millis: Long) {
        timeMillis = millis
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        showProgress()
    }

    fun setCountdownProgressListener(what: Int, listener: OnCountdownProgressListener?) {
        this.what = what
        this.listener = listener
    }

    fun start() {
        // Removing any pending step first keeps a second start from running two chains at double
        // speed.
        removeCallbacks(step)
        if (progress > 0) postDelayed(step, timeMillis / 100)
    }

    private fun stop() {
        removeCallbacks(step)
    }

    private fun showProgress() {
        // Rounds the time left up to whole seconds: progress 50 of 3000 ms leaves 1500 ms, shown
        // as 2, and only progress 0 shows 0.
        text = ((progress * timeMillis / 100 + 999) / 1000).toString()
        invalidate()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE) stop()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the stroke lies outside the path, so insetting by half the line width keeps the
        // ring inside the view.
        val inset = lineWidth / 2f
        bounds.set(inset, inset, width - inset, height - inset)
        paint.strokeWidth = lineWidth.toFloat()
        paint.color = Color.LTGRAY
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = currentTextColor
        // The arc starts at the top (-90°) and sweeps clockwise in proportion to progress.
        canvas.drawArc(bounds, -90f, 360f * progress / 100, false, paint)
        super.onDraw(canvas)
    }
}
