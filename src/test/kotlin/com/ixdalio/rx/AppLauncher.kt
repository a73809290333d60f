/*
 * Drives the app from its launcher activity to the home screen inside Robolectric, against the
 * shared server replacement, and prints the visible texts of each screen on the way. launch()
 * builds the activity the manifest names for launching and waits for the consent dialog. It taps
 * the dialog's positive button, then builds the activity the welcome screen started and waits
 * until the home list has rows. texts() collects what is on screen by walking the view tree
 * depth-first. main() runs the case through JUnitCore, so the class can be started as a plain
 * program that exits 1 on any failure.
 */
package com.ixdalio.rx

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.dialog.ProtocolDialog
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * Starts the app as a device would: the server replacement, then the manifest's launcher activity
 * in Robolectric, through the first-run consent to the home screen, printing what each screen
 * shows. Run it with:
 * mvn -B test-compile && java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.ixdalio.rx.AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    /**
     * Children are visited in order. A hidden view yields nothing for its whole subtree, and a
     * text view counts only when its text is not blank and part of it lies inside the window.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(android.graphics.Rect()) -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun launch() {
        val server = TestServer.use()
        println("Server replacement on http://127.0.0.1:${server.port()}/")
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest, so the first screen is whichever activity the
        // manifest declares as launcher.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val welcome = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("${welcome.javaClass.simpleName}: ${texts(welcome.window.decorView)}")
        // waitUntil runs the main looper until the newest dialog is the consent dialog, and fails
        // with "timed out" after ten seconds.
        waitUntil { ShadowDialog.getLatestDialog() is ProtocolDialog }
        val consent = ShadowDialog.getLatestDialog()
        println("Consent: ${texts(consent.window!!.decorView)}")
        consent.findViewById<Button>(R.id.positive_button)!!.performClick()

        // Robolectric only records the start made after agreeing, so the next screen is built here
        // from that recorded intent.
        intent = shadowOf(welcome).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The home list is filled from server answers, so texts are printed only once its adapter
        // reports at least one row; a missing list or adapter counts as zero.
        waitUntil { main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.home_list)?.adapter?.itemCount ?: 0 > 0 }
        println("${main.javaClass.simpleName}: ${texts(main.window.decorView)}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Prints each failure's stack trace, then exits with 0 only when every test in the
            // class passed.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
