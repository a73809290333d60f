/*
 * Builds an opaque drawable that tiles faint text. waterMark sizes the text at 14 units times
 * scaledDensity, so it follows the user's font scale. WaterMark repaints the whole pattern on each
 * draw.
 */
package com.ixdalio.planmodulekotlin.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

object WaterMarkTextUtil {

    /**
     * A white background with "loginName versionName" written across it at an angle, again and
     * again, so that a screenshot tells whose it is.
     */
    fun waterMark(context: Context, loginName: String, versionName: String): Drawable = WaterMark(
            "$loginName $versionName", 14 * context.resources.displayMetrics.scaledDensity)

    class WaterMark(val text: String, textSize: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The alpha is 0x1A, about 10% black, over the white fill.
            color = Color.parseColor("#1A000000")
            this.textSize = textSize
        }

        override fun draw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            val width = bounds.width()
            val height = bounds.height()
            // The gap between copies is the text width plus four text sizes. A 100px-wide text at
            // 42px size repeats every 268px.
            val step = paint.measureText(text) + paint.textSize * 4
            canvas.save()
            // The pattern rotates about the centre of the bounds.
            canvas.rotate(-30f, width / 2f, height / 2f)
            // The loops start one size before the bounds and run to twice the size, so the rotated
            // rows still cover every corner.
            var y = -height.toFloat()
            while (y < height * 2) {
                var x = -width.toFloat()
                while (x < width * 2) {
                    canvas.drawText(text, x, y, paint)
                    x += step
                }
                // Rows are six text sizes apart.
                y += paint.textSize * 6
            }
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        // Reported opaque because draw fills the whole canvas with white first.
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
