/*
 * Checks the length limits on the nickname and signature edit screen, and that accepted text
 * reaches the server record, local storage and the screen when reopened. change() opens the screen
 * with a changeType extra, types the text and taps save, then returns the screen so a test can
 * tell a save (finishing) from a rejection (still open, with a toast). Type 9995 edits the
 * nickname and 9992 the signature, as the toasts and stored fields show.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.signInSeeded
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserInfoChangeTest {

    @get:Rule
    val answered = Answered()

    /** Types text into the change screen of changeType and saves it; answers the screen. */
    private fun change(changeType: Int, text: String): UserInfoChanegActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserInfoChanegActivity::class.java)
        val screen = Robolectric.buildActivity(UserInfoChanegActivity::class.java, intent.putExtra("changeType", changeType)).setup().get()
        screen.findViewById<EditText>(R.id.user_change_et)!!.setText(text)
        screen.findViewById<android.view.View>(R.id.user_change_btn)!!.performClick()
        return screen
    }

    @Test
    fun nickNameUpToTenAndSignatureUpToTwentyEightAreStoredAndShown() {
        val user = signInSeeded()
        val app = org.robolectric.RuntimeEnvironment.getApplication()

        // Eleven characters is one over the limit: the screen stays open and toasts.
        assertFalse(change(9995, "一二三四五六七八九十一").isFinishing)
        assertEquals("昵称不能超过10个字", ShadowToast.getTextOfLatestToast())
        val nick = change(9995, "一二三四五六七八九十")
        // Ten is accepted; the record is checked only after the screen finishes.
        waitUntil { nick.isFinishing }
        assertEquals("一二三四五六七八九十", user.get("nickName").asString)
        assertEquals("一二三四五六七八九十", UserManager.getNickName(app))

        val signature = "签".repeat(28)
        // 28 repeats plus one character makes 29, one over the limit.
        assertFalse(change(9992, signature + "名").isFinishing)
        assertEquals("个性签名不能超过28个字", ShadowToast.getTextOfLatestToast())
        val reopened = change(9992, signature)
        waitUntil { reopened.isFinishing }
        assertEquals(signature, user.get("signature").asString)
        // A fresh screen of the same type opens prefilled with the stored signature.
        val shown = Robolectric.buildActivity(UserInfoChanegActivity::class.java,
                Intent(app, UserInfoChanegActivity::class.java).putExtra("changeType", 9992)).setup().get()
        assertEquals(signature, shown.findViewById<EditText>(R.id.user_change_et)!!.text.toString())
    }
}
