/*
 * Checks both buttons of the consent dialog shown over an About screen. Agreeing calls the
 * listener, stores the consent and the version number in PreferenceUtils, and dismisses the
 * dialog. Refusing, with no listener given, finishes the host activity.
 */
package com.ixdalio.rx

import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.AboutActivity
import com.ixdalio.rx.dialog.ProtocolClickListener
import com.ixdalio.rx.dialog.ProtocolDialog
import com.ixdalio.rx.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolDialogTest {

    @get:Rule
    val answered = Answered()

    @Test
    fun agreeStoresConsentAndDisagreeClosesTheHost() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        var agreed = false
        val agree = ProtocolDialog(activity, object : ProtocolClickListener {
            override fun protocolClick() {
                agreed = true
            }
        })
        // The dialog must be shown before its buttons can be found and clicked.
        agree.showDialog()
        agree.findViewById<Button>(R.id.positive_button)!!.performClick()
        // A fresh PreferenceUtils reads what the agree click stored in the application's
        // preferences.
        val preferences = PreferenceUtils(RuntimeEnvironment.getApplication())
        assertTrue(agreed)
        assertTrue(preferences.protocol)
        assertEquals(1003, preferences.lastVersion)
        assertFalse(agree.isShowing)

        // A null listener checks that the refuse path runs without any callback.
        val disagree = ProtocolDialog(activity, null)
        disagree.showDialog()
        disagree.findViewById<Button>(R.id.cancel_button)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
