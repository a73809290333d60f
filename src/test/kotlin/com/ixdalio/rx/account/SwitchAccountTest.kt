/*
 * Checks account switching on SwitchAccountActivity. A user signed in through the API is stored
 * with UserManager, and the user's id is set into the default request arguments. Picking the
 * second row switches to the other login and opens UserTitleActivity. Picking the third row on a
 * fresh screen logs out to LoginActivity. After each step, userIdSent is compared with the id the
 * app is expected to send.
 */
package com.ixdalio.rx.account

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.SwitchAccountActivity
import com.ixdalio.rx.activity.UserTitleActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.row
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SwitchAccountTest {

    @get:Rule
    val answered = Answered()

    private val server = TestServer.use()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun switchesAccountThenLogsOut() {
        val user = apiSignIn("zhangsan", "pass1234")!!
        UserManager.setUser(app, user)
        // The default arguments make requests carry this user's id, as a logged-in app's would;
        // after the switch, userIdSent must give the new user's id.
        Network.getNetworkConfig().setDefaultArgs { hashMapOf("user_id" to user.id, "userId" to user.id, "webPlatformId" to "37") }
        val activity = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.listview)!!
        // Row 0, the current account, shows the check mark and row 1 does not.
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.checked).visibility)
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.checked).visibility)
        list.row(1).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("账号切换成功", ShadowToast.getTextOfLatestToast())
        assertEquals("lisi", UserManager.getLoginName(app))
        assertEquals(UserTitleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("u1002", userIdSent())

        val again = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
        // A fresh screen is built because the first one is finishing; its row 2 is the logout
        // entry.
        again.findViewById<RecyclerView>(R.id.listview)!!.row(2).performClick()
        waitUntil { again.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals("", UserManager.getLoginName(app))
        assertNull(userIdSent())
    }
}
