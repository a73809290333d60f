/*
 * Opens the scan result screen with a scanned text in its intent extra. It checks that the text is
 * shown exactly as passed and that the toolbar's home item finishes the screen.
 */
package com.ixdalio.rx

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixdalio.qx.R
import com.ixdalio.rx.scan.ScanResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanResultActivityTest {

    @get:Rule
    val answered = Answered()

    @Test
    fun showsScannedTextAndClosesFromToolbar() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ScanResultActivity::class.java)
                .putExtra(ScanResultActivity.ARG_SHOW_TEXT, "WIFI:S:training;;")
        val activity = Robolectric.buildActivity(ScanResultActivity::class.java, intent).setup().get()
        assertEquals("WIFI:S:training;;", activity.findViewById<TextView>(R.id.scan_result_text)!!.text.toString())
        // android.R.id.home is the item the toolbar's up button sends, so clicking it stands for
        // tapping up.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
