// Stand-in for the device camera the scan screen previews (there is no camera under the JVM): it
// hands out the next frame once, and only a test sets one; with none the screen shows nothing.
package com.ixdalio.scankit

import android.graphics.Bitmap

object ScanCamera {

    @JvmStatic
    var frame: Bitmap? = null

    /** The frame in front of the camera, taken once. */
    fun nextFrame(): Bitmap? = frame.also { frame = null }
}
