/*
 * Exercises the screens that bind and change a user's mobile number against the server
 * replacement, each case on its own account made by newUser(). fill() holds the shared order of
 * steps. It types the number, waits for the screen's load, enters the picture code the server
 * issued for the app's token, requests the SMS code, and enters the code the server recorded for
 * that number and purpose. Later cases drive the main looper's clock by hand to check the send
 * button's countdown. They also check that covering the screen mid-request does not leave the
 * button locked.
 */
package com.ixdalio.rx.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.MobileBindActivity
import com.ixdalio.rx.activity.MobileChangeActivity
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MobileTest {

    @get:Rule
    val answered = Answered()

    private val server = TestServer.use()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Types a number, the picture code it brings and the SMS code then sent for purpose. */
    private fun fill(activity: Activity, mobile: String, purpose: String) {
        // Waiting for the bar to be gone lets the load started by typing finish before the picture
        // code for the app's current token is read from the server.
        val progress = activity.findViewById<View>(R.id.progressbar)!!
        activity.findViewById<EditText>(R.id.phone_num)!!.setText(mobile)
        waitUntil { progress.visibility == View.GONE }
        activity.findViewById<EditText>(R.id.image_code)!!.setText(server.users.imageCode(RxApplication.getTokenId()))
        activity.findViewById<View>(R.id.get_sns_code)!!.performClick()
        // The SMS code exists on the server only once this success toast shows, so it is read
        // afterwards.
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取验证成功" }
        activity.findViewById<EditText>(R.id.sns_code)!!.setText(server.users.smsCode(mobile, purpose))
    }

    @Test
    fun changesMobile() {
        // The account is created with the old number. The stored user is given it too, because
        // signIn() stores a user without a mobile.
        newUser("mob1", "13900000601")
        UserManager.setUser(app, UserManager.getUser(app).copy(mobile = "13900000601"))
        val activity = Robolectric.buildActivity(MobileChangeActivity::class.java).setup().get()
        // The change screen opens showing the stored number.
        assertEquals("13900000601", activity.findViewById<EditText>(R.id.phone_num)!!.text.toString())
        // This wait covers the screen's own load on opening; fill() waits again after typing.
        waitUntil { activity.findViewById<View>(R.id.progressbar)!!.visibility == View.GONE }
        fill(activity, "13900000602", "update_mobile")
        activity.findViewById<View>(R.id.bind_mobile)!!.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("手机号码更新成功！", ShadowToast.getTextOfLatestToast())
        assertEquals("13900000602", UserManager.getMobile(app))
        // Both the app's stored user and the server's record must carry the new number.
        assertEquals("13900000602", server.users.byLogin("mob1")["mobile"].asString)
    }

    @Test
    fun bindsMobileThenLogsOut() {
        newUser("bind1")
        val host = Robolectric.buildActivity(MobileBindActivity::class.java).setup().get()
        fill(host, "13900000611", "bind")
        host.findViewById<View>(R.id.bind_mobile)!!.performClick()
        waitUntil { host.isFinishing }
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13900000611", UserManager.getMobile(app))
        assertEquals("13900000611", server.users.byLogin("bind1")["mobile"].asString)
        // A second bind screen is opened only to use its quit button, which signs the user out.
        val again = Robolectric.buildActivity(MobileBindActivity::class.java).setup().get()
        again.findViewById<View>(R.id.quit)!!.performClick()
        assertTrue(again.isFinishing)
        assertEquals("", UserManager.getLoginName(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGOUT_ACTION" })
        // After logout, requests carry no user id at all, so userIdSent() returns null.
        assertNull(userIdSent())
    }

    /** The bind screen's SMS button is locked while it counts down, and counts down again from 60 next time. */
    @Test
    fun bindCountdownRunsAgain() {
        newUser("bind2")
        val host = Robolectric.buildActivity(MobileBindActivity::class.java).setup().get()
        val send = host.findViewById<TextView>(R.id.get_sns_code)!!
        fill(host, "13900000612", "bind")
        // Sending the SMS code locks the button.
        assertFalse(send.isEnabled)
        // Sixty-one seconds of looper time run past the 60-second countdown and restore the
        // button's idle label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", send.text.toString())
        // The picture code is read afresh from the server for the second request, once the
        // screen's load is done.
        waitUntil { host.findViewById<View>(R.id.progressbar)!!.visibility == View.GONE }
        host.findViewById<EditText>(R.id.image_code)!!.setText(server.users.imageCode(RxApplication.getTokenId()))
        // Counting the toasts shown so far lets the wait below notice the answer to this second
        // request even when its text repeats the first.
        val shown = ShadowToast.shownToastCount()
        send.performClick()
        // Locked at the tap, before the first tick.
        assertFalse(send.isEnabled)
        // Running queued looper work shows the first tick, which starts from 60 again rather than
        // carrying on from the earlier countdown.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("60秒后重新获取", send.text.toString())
        assertFalse(send.isEnabled)
        // Waiting for the answer keeps it from arriving after the case ends.
        waitUntil { ShadowToast.shownToastCount() > shown }
    }

    /** Another screen over the bind screen while its SMS answer and countdown are to come; back again, the button is ready. */
    @Test
    fun bindScreenLeftMidCountdown() {
        newUser("bind3")
        val host = Robolectric.buildActivity(MobileBindActivity::class.java).setup().get()
        host.findViewById<EditText>(R.id.phone_num)!!.setText("13900000613")
        waitUntil { host.findViewById<View>(R.id.progressbar)!!.visibility == View.GONE }
        host.findViewById<EditText>(R.id.image_code)!!.setText(server.users.imageCode(RxApplication.getTokenId()))
        host.findViewById<View>(R.id.get_sns_code)!!.performClick()
        // An empty fragment replacing the content on the back stack covers the bind screen while
        // its SMS request is still out.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        host.supportFragmentManager.executePendingTransactions()
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取验证成功" }
        // Two more seconds of looper time let any countdown ticks run while the screen is covered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Popping brings the bind screen's views back, and the button must then be enabled.
        host.supportFragmentManager.popBackStackImmediate()
        assertTrue(host.findViewById<TextView>(R.id.get_sns_code)!!.isEnabled)
    }
}
