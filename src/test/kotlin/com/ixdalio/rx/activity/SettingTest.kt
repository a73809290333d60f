/*
 * Walks the settings screen through its push switch, cache size and clearing, the password and
 * about rows and log-out, then opens it again logged out. click() taps a view by id; confirm()
 * idles the main looper so the pending dialog is showing, taps its commit button, and idles again
 * so the confirmed action runs before the assertions. Log-out comes last because it clears the
 * signed-in name and finishes the screen, and the password row behaves differently once nobody is
 * signed in.
 */
package com.ixdalio.rx.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.signIn
import com.ixdalio.rx.utils.UserManager
import com.pushservice.PushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingTest {

    @get:Rule
    val answered = Answered()

    private fun SettingActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun SettingActivity.confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_commit_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushCacheAboutPasswordAndLogOut() {
        val app = RuntimeEnvironment.getApplication()
        signIn("set1")
        // A 2048-byte file in the cache dir makes the size read 2.00KB, since 2048 / 1024 = 2.
        val cached = File(app.cacheDir, "c").apply { writeBytes(ByteArray(2048)) }
        // A stored course record lets the test show that log-out removes it.
        RxDbHelp.getHelper(app).save(CourseRecord().apply { courseId = "c1"; packageId = "p1" })
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

        // The first tap turns push off both in the stored setting and in the running push service;
        // the second turns both back on.
        screen.click(R.id.setting_push_switch)
        assertFalse(PushSetting().isAvailable(app) || PushManager.started)
        screen.click(R.id.setting_push_switch)
        assertTrue(PushSetting().isAvailable(app) && PushManager.started)

        val size = screen.findViewById<TextView>(R.id.cache_size)!!
        assertEquals("2.00KB", size.text)
        screen.click(R.id.cache_clear_rl)
        screen.confirm()
        // Once cleared, the label reads 0K, the file is gone and the dialog has closed.
        assertEquals("0K", size.text)
        assertFalse(cached.exists() || ShadowDialog.getLatestDialog().isShowing)

        screen.click(R.id.manager_pwd_rl)
        // While signed in, the password row opens the change-password screen.
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.click(R.id.setting_about_rl)
        assertEquals(AboutActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        screen.click(R.id.setting_exit_rl)
        screen.confirm()
        assertEquals("", UserManager.getLoginName(app))
        // Log-out sends LOGOUT_ACTION as its latest broadcast and deletes the saved course record.
        assertEquals("LOGOUT_ACTION", shadowOf(app).broadcastIntents.last().action)
        assertNull(RxDbHelp.getHelper(app).getRecordById("c1", "p1"))
        assertTrue(screen.isFinishing)

        // Logged out: no log-out row, and the password row opens the login screen.
        val out = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals(View.GONE, out.findViewById<View>(R.id.setting_exit_rl)!!.visibility)
        out.click(R.id.manager_pwd_rl)
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)
    }
}
