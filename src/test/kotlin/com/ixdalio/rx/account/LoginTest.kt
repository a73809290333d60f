/*
 * Drives the login screen against the server replacement for seeded accounts and follows each path
 * taken after sign-in: the face check, real-name entry, completing the profile, or refused input.
 * login() restores the seeded account and clears what earlier cases recorded for it, so every case
 * starts from the seed whatever ran before. started() waits for the next launched screen and names
 * it without consuming it. Each case builds the recorded activities itself, passes the face check
 * through passFace(), and checks the stored user, the login broadcast and the screens started, in
 * order.
 */
package com.ixdalio.rx.account

import android.view.View
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.MobileBindActivity
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.activity.UserSureActivity
import com.ixdalio.rx.activity.UserTitleActivity
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @get:Rule
    val answered = Answered()

    private val server = TestServer.use()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The login screen with name and password sent, for a seeded account as seed.json has it. */
    private fun login(name: String, password: String = "pass1234"): LoginActivity {
        // Matching is by id. The stored user is replaced with a deep copy of the seed, so later
        // edits never reach the seed list. Real name, ID card, title and face enrolment entries
        // for that id are dropped. A name not in the seed list skips all of this.
        server.list("users").firstOrNull { it["loginName"].asString == name }?.let { seed ->
            val id = seed["id"].asString
            server.users.users.replaceAll { if (it["id"].asString == id) seed.deepCopy() else it }
            listOf(server.face.realNames, server.face.idCards, server.profile.titles).forEach { it.remove(id) }
            server.face.enrolled.remove(id)
        }
        // setup() runs create, start and resume, so the fields exist before text is typed. The
        // click sends the login request, and its answer is handled later on the main looper.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.user_name)!!.setText(name)
        activity.findViewById<EditText>(R.id.password)!!.setText(password)
        activity.findViewById<View>(R.id.sign_in_button)!!.performClick()
        return activity
    }

    /**
     * Peeking leaves the intent in place, so a later nextStartedActivity or passFace() still reads
     * the same start.
     */
    private fun started(activity: LoginActivity): String {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).peekNextStartedActivity().component!!.className
    }

    /**
     * Matches any broadcast sent through the application with the login action.
     */
    private fun loginBroadcast() = shadowOf(app).broadcastIntents.any { it.action == "LOGIN_ACTION" }

    @Test
    fun faceCheckThenTitle() {
        val activity = login("zhangsan")
        assertEquals("com.ixdalio.rx.face.FaceAuthorizeActivity", started(activity))
        passFace(activity)
        assertEquals("u1001", UserManager.getUserId(app))
        assertEquals(UserTitleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing && loginBroadcast())
        // Requests name the stored user: after a logout they no longer carry this login's id.
        UserManager.clearUser(app)
        // Only reports after this count are searched, so the report from the sign-in above is not
        // matched.
        val seen = server.analytics.size
        RXAnalyties.onLogIn(app, "")
        // The list is read under its own lock, since the server adds to it while the case waits.
        val report = { synchronized(server.analytics) { server.analytics.drop(seen).firstOrNull { it["kind"] == "login" } } }
        waitUntil { report() != null }
        // A report without userId counts as empty, so both forms pass.
        assertEquals("", report()!!["userId"] ?: "")
    }

    @Test
    fun realNameWhenNoFaceGathered() {
        val activity = login("lisi")
        // For lisi the real-name screen starts before any face check.
        assertEquals(RealNameAuthActivity::class.java.name, started(activity))
        // Consumes the start that started() only peeked at.
        val request = shadowOf(activity).nextStartedActivity
        val realName = realName(request, "李四", "110101199001011234")
        passFace(realName)
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast())
        assertEquals("李四", server.face.realNames["u1002"])
        assertEquals("110101199001011234", server.face.idCards["u1002"])
        // Nothing is stored as signed in while the real-name and face steps are pending.
        assertEquals("", UserManager.getLoginName(app))
        // Hands the real-name screen's result code back to the login screen as Android would, and
        // the login flow carries on from there.
        shadowOf(activity).receiveResult(request, shadowOf(realName).resultCode, null)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, UserManager.getUser(app).isGatherFace)
        assertEquals(UserTitleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // No mobile number on file: binding one is asked for too.
        assertEquals(MobileBindActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing && loginBroadcast())
    }

    @Test
    fun completesInfoWhenTheServerAsks() {
        val activity = login("wangwu")
        // Only waits for the start; passFace() consumes the same intent.
        started(activity)
        passFace(activity)
        val sure = shadowOf(activity).nextStartedActivity
        assertEquals(UserSureActivity::class.java.name, sure.component!!.className)
        assertEquals("wangwu", sure.getStringExtra("LOGIN_NAME"))
        // The user is not stored yet; the login name reaches the info screen only through the
        // LOGIN_NAME extra.
        assertEquals("", UserManager.getLoginName(app))
        val screen = Robolectric.buildActivity(UserSureActivity::class.java, sure).setup().get()
        screen.findViewById<EditText>(R.id.editRegisterUName)!!.setText("王五")
        screen.findViewById<View>(R.id.buttonLogin)!!.performClick()
        // Completing sends a request, and the screen finishes only after its answer.
        waitUntil { screen.isFinishing }
        assertEquals("王五", UserManager.getNickName(app))
        assertEquals(UserTitleActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(loginBroadcast())
    }

    @Test
    fun refusesBadInput() {
        // Each pair is a typed name and the field error expected: an empty name, and a name
        // holding a space.
        val fields = listOf("" to "用户名不能为空", "zhang san" to "只能使用字母、数字、汉字和下划线")
        for ((name, error) in fields) {
            assertEquals(error, login(name).findViewById<EditText>(R.id.user_name)!!.error)
        }
        // A password of one space is refused on the password field before any request.
        assertEquals("密码不能为空", login("zhangsan", " ").findViewById<EditText>(R.id.password)!!.error)
        // A wrong password reaches the server; the refusal comes back as a toast, the screen stays
        // open and no user is stored.
        val wrong = login("zhangsan", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(wrong.isFinishing || UserManager.getLoginName(app).isNotEmpty())
    }
}
