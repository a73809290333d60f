/*
 * Reads the screen width in pixels and converts dp to pixels, rounding positive values to the
 * nearest pixel.
 */
package com.ixdalio.rx.utils

import android.content.Context

object DisplayUtil {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
