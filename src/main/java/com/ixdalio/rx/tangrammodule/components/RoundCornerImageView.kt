/*
 * Clips an ImageView's drawing to a rounded rectangle the size of the view before the image is
 * drawn.
 */
package com.ixdalio.rx.tangrammodule.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An image view whose picture is clipped to rounded corners (radius in pixels, 0 = square).
 */
class RoundCornerImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private val path = Path()
    private var radius = 0f

    fun setCornerRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (radius > 0) {
            // Rebuilt on every draw so the clip follows the current size after a resize; clipping
            // before super.onDraw is what rounds the picture.
            path.reset()
            path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
