/*
 * Covers forgotten-password reset, the verify screen's input checks, and changing a password from
 * inside the app, all against the server replacement. The top-level helpers are shared with other
 * account tests. newUser() adds an account with password pass1234 to the server and signs it in.
 * apiSignIn() tries a password through the app's own sign-in API. userIdSent() reads the user id
 * carried by a login report. Each case ends by checking the server: either the new password signs
 * in, or the old one still does after refused changes.
 */
package com.ixdalio.rx.account

import android.view.View
import android.widget.EditText
import com.google.gson.JsonParser
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.ChangePasswordActivity
import com.ixdalio.rx.activity.ResetPassActivity
import com.ixdalio.rx.activity.VerifyActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.Util
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.signIn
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
import org.robolectric.shadows.ShadowToast

/** A server account of the test's own (password pass1234), signed in as the login screen leaves it. */
fun newUser(login: String, mobile: String = "") {
    // The stored password is the uppercased Util.md5 of pass1234. The id is u- plus the login
    // name, the same form signIn() stores. login and mobile are put into the JSON text as they
    // are, so they must need no escaping.
    TestServer.server.users.users.add(JsonParser.parseString("""{"id":"u-$login","loginName":"$login","mobile":"$mobile",
        "password":"${Util.md5("pass1234").uppercase()}","isGatherFace":1,"accountList":[]}""").asJsonObject)
    signIn(login)
}

/** Signs in through the app's own call, as the login screen does: the user, or null when refused. */
fun apiSignIn(login: String, password: String): UserModel.UserInfoModel? {
    // result stays null until a callback runs. Success stores the model, while failure and error
    // store their message. The wait therefore ends on any answer, and the cast turns a message
    // into null.
    var result: Any? = null
    ApiUser.signIn("", login, password, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onSuccess(model: UserModel.UserInfoModel?) { result = model }
        override fun onFailure(status: Int, message: String) { result = message }
        override fun onError(message: String) { result = message }
    })
    waitUntil { result != null }
    return result as? UserModel.UserInfoModel
}

/** The user id that the app's requests now name: that of a login report, as sent after LOGIN_ACTION. */
fun userIdSent(): String? {
    val server = TestServer.server
    // Counting first means the wait ends only on a report sent after this call.
    val before = server.analytics.size
    RXAnalyties.onLogIn(RuntimeEnvironment.getApplication(), "")
    waitUntil { server.analytics.size > before }
    // The last login report is read under the list's lock; a report without userId gives null.
    return synchronized(server.analytics) { server.analytics.last { it["kind"] == "login" }["userId"] }
}

@RunWith(RobolectricTestRunner::class)
class PasswordTest {

    @get:Rule
    val answered = Answered()

    private val server = TestServer.use()

    @Test
    fun resetsForgottenPassword() {
        // The number given here is the one typed on the verify screen, which is how the reset
        // finds this account.
        newUser("reset1", "13900000401")
        val verify = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        verify.findViewById<EditText>(R.id.verifyPhone)!!.setText("13900000401")
        // The picture code is read from the server only once its field is shown after the number
        // is typed.
        waitUntil { verify.findViewById<View>(R.id.verifyPictureCodeLayout)!!.visibility == View.VISIBLE }
        verify.findViewById<EditText>(R.id.verifyPictureCode)!!.setText(server.users.imageCode(RxApplication.getTokenId()))
        val send = verify.findViewById<View>(R.id.getVerifyVerificationCodeButton)!!
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // Checked right after the success toast: a real send locks the button.
        assertFalse(send.isClickable)
        verify.findViewById<EditText>(R.id.verifyVerificationCode)!!.setText(server.users.smsCode("13900000401", "resetPassword"))
        verify.findViewById<View>(R.id.verifyNextButton)!!.performClick()
        waitUntil { verify.isFinishing }
        // The reset screen is built from the intent the verify screen recorded when it finished,
        // extras included.
        val reset = Robolectric.buildActivity(ResetPassActivity::class.java, shadowOf(verify).nextStartedActivity).setup().get()
        val password = reset.findViewById<EditText>(R.id.resetPassNew)!!
        val confirm = reset.findViewById<View>(R.id.resetPassNewConfirmButton)!!
        // Seven characters are refused with a toast before any request, while eight go through.
        password.setText("newpas7")
        confirm.performClick()
        assertEquals("请输入不少于8位的新密码", ShadowToast.getTextOfLatestToast())
        password.setText("newpass8")
        confirm.performClick()
        waitUntil { reset.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // Signing in by the account's phone number with the new password shows the server stored
        // the change.
        assertNotNull(apiSignIn("13900000401", "newpass8"))
    }

    /** No code is sent, and the button stays free, without a valid number and picture code; a wrong SMS code stops there. */
    @Test
    fun verifyRefusesBadInput() {
        // No account is created, because each refusal here comes before any account lookup or from
        // the server's code check.
        val verify = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        val send = verify.findViewById<View>(R.id.getVerifyVerificationCodeButton)!!
        val phone = verify.findViewById<EditText>(R.id.verifyPhone)!!
        // Seven digits fail the number check. Eleven pass it, and the next refusal is the missing
        // picture code.
        phone.setText("1380000")
        send.performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        phone.setText("13800000001")
        send.performClick()
        assertEquals("请输入图形验证码", ShadowToast.getTextOfLatestToast())
        // Refused sends leave the button clickable, unlike the real send in the reset case.
        assertTrue(send.isClickable)
        // The next step is tried with no code ever sent. The server's refusal arrives as a toast,
        // and no screen is started.
        verify.findViewById<EditText>(R.id.verifyVerificationCode)!!.setText("000000")
        verify.findViewById<View>(R.id.verifyNextButton)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(shadowOf(verify).nextStartedActivity)
    }

    @Test
    fun changesPassword() {
        newUser("chpwd1")
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.oldpassword_edit)!!.setText("pass1234")
        activity.findViewById<EditText>(R.id.newpassword_edit)!!.setText("newpass1")
        activity.findViewById<EditText>(R.id.setpassword_surepassword_edit)!!.setText("newpass1")
        activity.findViewById<View>(R.id.setpassword_save_btn)!!.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        // The new password is proven through the API rather than the login screen.
        assertNotNull(apiSignIn("chpwd1", "newpass1"))
    }

    @Test
    fun changePasswordChecks() {
        newUser("chpwd2")
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // Each row is old password, new password, confirmation and expected toast: a missing old
        // password, a missing new one, one of five characters, a mismatched confirmation, and a
        // wrong old password.
        listOf(listOf("", "newpass1", "newpass1", "请输入原密码"), listOf("pass1234", "", "", "请输入新密码"),
                listOf("pass1234", "12345", "12345", "密码不能小于6位"), listOf("pass1234", "newpass1", "newpass2", "两次输入的密码不一致"),
                listOf("wrong999", "newpass1", "newpass1", "原密码错误")).forEach { (old, new, sure, toast) ->
            activity.findViewById<EditText>(R.id.oldpassword_edit)!!.setText(old)
            activity.findViewById<EditText>(R.id.newpassword_edit)!!.setText(new)
            activity.findViewById<EditText>(R.id.setpassword_surepassword_edit)!!.setText(sure)
            activity.findViewById<View>(R.id.setpassword_save_btn)!!.performClick()
            // Matching on the toast text waits the same way for refusals shown at once and for one
            // that needs the server's answer.
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
        // No row saved anything, so the screen stays open and the original password still signs
        // in.
        assertFalse(activity.isFinishing)
        assertNotNull(apiSignIn("chpwd2", "pass1234"))
    }
}
