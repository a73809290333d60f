/*
 * Tests the user fragment hosted in a bare AppCompatActivity, against TestServer. Logged in, the
 * header shows the masked mobile, the real name and entry counts from the server, and each entry
 * row, the header and the toolbar's settings item start their own screens. Logged out, the header
 * asks the user to log in. When the server rejects the session, the fragment shows a toast, clears
 * the stored login, blanks the counts and broadcasts LOGOUT_ACTION. Each test calls
 * TestServer.use() itself before signing in. The first test changes the seeded user's mobile and
 * puts it back at the end.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.MyCourseActivity
import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.row
import com.ixdalio.rx.signIn
import com.ixdalio.rx.signInSeeded
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {

    @get:Rule
    val answered = Answered()

    private fun start(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, UserFragment()).commitNow()
        return host
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun loggedInTheHeaderShowsTheMaskedMobileAndCountsAndEachEntryOpensItsScreen() {
        val server = TestServer.use()
        val user = signInSeeded()
        val login = user.get("loginName").asString
        // Set before start so the header reads it; 13912391239 shows as 139****1239, which keeps
        // the first three and last four digits.
        user.addProperty("mobile", "13912391239")
        // Bought courses are keyed "login/courseId"; the expected count for entry 0 is derived
        // from the same set, so it holds however many were already there.
        server.courses.bought.add("$login/101")
        val host = start()
        val entries = host.findViewById<RecyclerView>(R.id.recycler_view)!!
        waitUntil { host.text(R.id.nick_name_tv) == "139****1239" }
        assertEquals(user.get("realName").asString, host.text(R.id.user_real_name))
        // Row 3's count is the number of messages the server counts as unread for this login; it
        // arrives after the header, hence the wait.
        waitUntil { entries.row(3).findViewById<TextView>(R.id.entry_count)!!.text == "${server.messages.unread(server, login)}" }
        assertEquals("${server.courses.bought.count { it.startsWith("$login/") }}", entries.row(0).findViewById<TextView>(R.id.entry_count)!!.text)

        // Rows below the fold are not laid out, so each row is scrolled into view before the
        // click; each call takes one started intent off the queue.
        fun open(position: Int): Intent {
            entries.scrollToPosition(position)
            entries.row(position).performClick()
            return shadowOf(host).nextStartedActivity
        }
        assertEquals(MyCourseActivity::class.java.name, open(0).component!!.className)
        // Entry 1 opens a web page whose Url is built from the server's address, the user's id,
        // the login name and 37.
        assertEquals("${TestServer.server.port().let { "http://127.0.0.1:$it" }}#/m/classList/${user.get("id").asString}/$login/37", open(1).getStringExtra("Url"))
        assertEquals(PaperListActivity::class.java.name, open(2).component!!.className)
        assertEquals(MessageCenterActivity::class.java.name, open(3).component!!.className)
        assertEquals(MyFavorActivity::class.java.name, open(4).component!!.className)
        assertEquals(true, open(5).getStringExtra("Url")!!.endsWith("consultation.html?webPlatformId=37&type=doubt"))
        assertEquals(WebActivity::class.java.name, open(6).component!!.className)
        // Entry 7 starts a dialler intent, whose data is a tel: URI.
        assertEquals("tel:4000-000-000", open(7).dataString)
        host.findViewById<View>(R.id.top_user_layout)!!.performClick()
        assertEquals(UserInfoSettingActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // The settings item has no view to click, so it is triggered through the toolbar's menu.
        host.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // The seeded mobile back, as the account tests register and reset with it.
        user.addProperty("mobile", "13800000001")
    }

    @Test
    fun loggedOutAsksToLogInAndAnInvalidSessionLogsOut() {
        TestServer.use()
        val host = start()
        // Logged out, no request is needed: the header shows the login prompt and hides the real
        // name.
        assertEquals("快,点我登录", host.text(R.id.nick_name_tv))
        assertEquals(View.GONE, host.findViewById<View>(R.id.user_real_name)!!.visibility)
        host.findViewById<View>(R.id.top_user_layout)!!.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // This stores a session that the server does not accept, which the next fragment must
        // answer by logging out.
        signIn("ghost")
        val logout = start()
        waitUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        // The stored login name is cleared to the empty string.
        assertEquals("", UserManager.getLoginName(logout))
        assertEquals("快,点我登录", logout.text(R.id.nick_name_tv))
        // The counts shown for the stored user go with it.
        val entries = logout.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Rows 0 and 3, the course and message counts, are blanked along with the login.
        assertEquals(listOf("", ""), listOf(0, 3).map { entries.row(it).findViewById<TextView>(R.id.entry_count)!!.text.toString() })
        // The logout is announced by broadcast, checked as the last intent sent.
        assertEquals("LOGOUT_ACTION", shadowOf(logout.application).broadcastIntents.last().action)
    }
}
