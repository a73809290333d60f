/*
 * Drives RegisterActivity under Robolectric against the test server. Each case builds the screen,
 * types into its fields, clicks, then waits or idles the main looper before checking views,
 * toasts, started activities and what the server recorded. askCodes loads the image, answers it
 * with the code the server holds for the application's token, and asks for the SMS code. signUp
 * builds on askCodes, registers, and leaves the controller paused with real-name authentication
 * started. The cases that use signUp resume the controller themselves to see what happens on
 * return.
 */
package com.ixdalio.rx.account

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.activity.RegisterActivity
import com.ixdalio.rx.activity.TagsActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @get:Rule
    val answered = Answered()

    /**
     * JUnit makes a new instance for each case, so each case gets its own result of this call; the
     * helpers read image and SMS codes from it.
     */
    private val server = TestServer.use()
    /**
     * A getter rather than a stored value, so the application is read while a case runs rather
     * than when the instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<RegisterActivity>
    /**
     * Also a getter that follows controller, which each case assigns before any view helper runs;
     * reading it earlier throws, because the lateinit is still unset.
     */
    private val activity get() = controller.get()

    /**
     * The non-null assertion makes a missing view fail the case at once, instead of as a null
     * further on.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun smsButton() = view<TextView>(R.id.get_sns_code)

    /** The register screen with phone typed, its image code answered as shown, and the SMS code asked for. */
    private fun askCodes(phone: String) {
        controller = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        type(R.id.phone_num, phone)
        // The image code is only looked up once the image view has a drawable, since before that
        // the server may hold no code for the token.
        waitUntil { view<ImageView>(R.id.image).drawable != null }
        // The server keys image codes by token, so the code is looked up with the token the
        // application holds at this moment.
        type(R.id.image_code, server.users.imageCode(RxApplication.getTokenId()))
        smsButton().performClick()
        // Runs the click's queued main-thread work, so the countdown has started by the time
        // askCodes returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs up with phone: codes, password and nick name; the screen has started real-name authentication. */
    private fun signUp(phone: String): String {
        askCodes(phone)
        // The SMS code reaches the server asynchronously, so it is waited for under the same phone
        // and "register" purpose before being typed.
        waitUntil { server.users.smsCode(phone, "register") != null }
        type(R.id.sns_code, server.users.smsCode(phone, "register"))
        type(R.id.password, "secret1")
        // A three-character Chinese nick name passes every nick name check that
        // checksInOrderAndTheAgreement exercises.
        type(R.id.nick_name, "新学员")
        view<View>(R.id.register).performClick()
        // Registration is taken as done once the screen starts its next activity; peek leaves that
        // intent queued for the caller to take.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Pausing stands for leaving the screen for real-name authentication; callers resume the
        // controller to come back.
        controller.pause()
        // The id comes from the server's own record of the new login, so a case can compare it
        // with what the app stores later.
        return server.users.byLogin(phone)["id"].asString
    }

    @Test
    fun imageCodeThenSmsCodeWithCountdown() {
        askCodes("13900000012")
        assertEquals(View.VISIBLE, view<View>(R.id.image_code_layout).visibility)
        assertEquals(100, (view<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.width)
        // Right after asking, the button shows a 60-second countdown and is disabled.
        assertEquals("60秒", smsButton().text.toString())
        assertFalse(smsButton().isEnabled)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取验证成功", ShadowToast.getTextOfLatestToast())
        assertNotNull(server.users.smsCode("13900000012", "register"))
        // A fresh image code comes for the next request.
        waitUntil { server.users.imageCode(RxApplication.getTokenId()) != null }
        // Idling 61 seconds of looper time, one past the 60-second countdown, lets it run out and
        // restore the button's label and enabled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", smsButton().text.toString())
        assertTrue(smsButton().isEnabled)
    }

    @Test
    fun refusedSmsCodeStopsTheCountdown() {
        // These are the askCodes steps without idling the looper; this phone is one the server
        // already has, so the SMS request is refused with the number-in-use toast.
        controller = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        type(R.id.phone_num, "13800000003")
        waitUntil { view<ImageView>(R.id.image).drawable != null }
        type(R.id.image_code, server.users.imageCode(RxApplication.getTokenId()))
        smsButton().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("该手机号已被使用", ShadowToast.getTextOfLatestToast())
        // After the refusal the button is back to its label and enabled, so no countdown is left
        // running.
        assertEquals("获取验证码", smsButton().text.toString())
        assertTrue(smsButton().isEnabled)
    }

    @Test
    fun registersThenRealNameThenTags() {
        // An earlier face check (a login) left its flag set: it does not count for this registration.
        FaceAuthorizeActivity.is_authorized = true
        val id = signUp("13900000011")
        // Takes the intent that signUp only peeked at.
        val realName = shadowOf(activity).nextStartedActivity
        assertEquals(RealNameAuthActivity::class.java.name, realName.component!!.className)
        // While real-name authentication is pending, the screen stays open and no login name is
        // stored.
        assertFalse(activity.isFinishing || UserManager.getLoginName(app).isNotEmpty())
        passFace(realName(realName, "赵六", "110101199001011234"))
        assertEquals("赵六", server.face.realNames[id])
        // Resuming stands for coming back after passing; only now does the screen toast success,
        // store the user id and go on to tags with the login name.
        controller.resume()
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        assertEquals(id, UserManager.getUserId(app))
        val tags = shadowOf(activity).nextStartedActivity
        assertEquals(TagsActivity::class.java.name, tags.component!!.className)
        assertEquals("13900000011", tags.getStringExtra("login_name"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storesNothingWithoutRealName() {
        FaceAuthorizeActivity.is_authorized = true
        signUp("13900000013")
        // Coming back without real-name authentication having passed leaves the screen open and
        // stores no login, even with the face flag set.
        controller.resume()
        assertFalse(activity.isFinishing || UserManager.getLoginName(app).isNotEmpty())
    }

    @Test
    fun checksInOrderAndTheAgreement() {
        controller = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        // Each step puts one bad value into a field and expects that field's error; the other
        // fields already hold good values, so the list's order must follow the order the screen
        // checks in. The values test these limits: "1390000001" has ten digits, "12345" has five
        // characters, "新 学员" contains a space, and the last nick name has eleven characters.
        val steps = listOf(
                Triple(R.id.phone_num, "", "用户名不能为空"), Triple(R.id.phone_num, "1390000001", "请输入正确的手机号码"),
                Triple(R.id.image_code, "", "输入右侧计算结果"), Triple(R.id.password, "", "密码不能为空"),
                Triple(R.id.password, "12345", "密码不能少于6位"), Triple(R.id.sns_code, "", "请输入短信验证码"),
                Triple(R.id.nick_name, "", "请输入昵称"), Triple(R.id.nick_name, "新 学员", "只能使用字母、数字、汉字和下划线"),
                Triple(R.id.nick_name, "一二三四五六七八九十一", "昵称不能超过10个字"))
        val good = mapOf(R.id.phone_num to "13900000014", R.id.image_code to "1", R.id.password to "secret1",
                R.id.sns_code to "123456", R.id.nick_name to "新学员")
        for ((field, text, error) in steps) {
            type(field, text)
            view<View>(R.id.register).performClick()
            assertEquals(error, view<EditText>(field).error?.toString())
            // Restores a good value, so that the next step's field is the first one to fail.
            type(field, good.getValue(field))
        }
        // With every field valid, only the unticked agreement box stops registration, and the
        // server gets no account for the phone.
        view<CheckBox>(R.id.checkbox).isChecked = false
        view<View>(R.id.register).performClick()
        assertEquals("请阅读注册协议", ShadowToast.getTextOfLatestToast())
        assertNull(server.users.byLogin("13900000014"))
    }
}
