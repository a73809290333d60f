/*
 * Drives the face-check flow from end to end under Robolectric, against the server that
 * TestServer.use() sets up. Each test signs in and lets a FaceKit entry point start the agreement
 * screen from a bare host activity. It then taps that screen's confirm button, runs the liveness
 * screen started for a result and hands that result back by hand. The helpers must run in order:
 * authorize before liveness, because liveness reads the start that the confirm tap queued.
 * Assertions check both what the screens show and what the server recorded (enrolments, real
 * names, ID cards).
 */
package com.ixdalio.rx.face

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.network.FaceApi
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.signIn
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

@RunWith(RobolectricTestRunner::class)
class FaceTest {

    @get:Rule
    val answered = Answered()

    /**
     * Runs when each test instance is built, so the server is ready before any sign-in; the
     * assertions read its face records.
     */
    private val server = TestServer.use()

    /** Signs in as the login screen does, with the user's id among the default args. */
    private fun login(name: String) {
        signIn(name)
    }

    /** The agreement screen an entry point opens, after a tap on its confirm button. */
    private fun authorize(start: (Activity) -> Unit): FaceAuthorizeActivity {
        // A plain Activity hosts the entry point, so the intent it starts can be taken from its
        // shadow instead of being launched.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        // nextStartedActivity takes the entry point's intent off the queue; building
        // FaceAuthorizeActivity from it gives the screen the extras a real launch would carry.
        val authorize = Robolectric.buildActivity(FaceAuthorizeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        authorize.findViewById<TextView>(R.id.to_authorize)!!.performClick()
        return authorize
    }

    /** The liveness screen the agreement screen started, run until it answers; its answer goes back. */
    private fun liveness(authorize: FaceAuthorizeActivity): Int {
        // Taking the pending for-result start also checks that the confirm tap used the liveness
        // request code, the code under which the answer comes back.
        val request = shadowOf(authorize).nextStartedActivityForResult
        assertEquals(FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE, request.requestCode)
        // The liveness screen captures only once the camera may be used; without this grant no
        // capture happens and the screen does not finish the way the wait below needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(BdFaceLivenessActivity::class.java, request.intent).setup().get()
        // The capture and its upload end asynchronously, so the test polls until the screen
        // finishes itself.
        waitUntil { screen.isFinishing }
        val code = shadowOf(screen).resultCode
        // The two activities were built separately, so the liveness result code is delivered to
        // the agreement screen by hand.
        shadowOf(authorize).receiveResult(request.intent, code, null)
        return code
    }

    private fun title(authorize: Activity) = authorize.findViewById<TextView>(R.id.tool_title)!!.text.toString()

    @Test
    fun loginChecksTheFace() {
        login("face-login")
        var result: Boolean? = null
        // result stays null unless FaceKit's callback runs, so the later check for true tells a
        // success apart from a callback that never came.
        val authorize = authorize { FaceKit.login(it) { ok -> result = ok } }
        assertEquals("身份验证", title(authorize))
        assertEquals(Activity.RESULT_OK, liveness(authorize))
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast())
        assertEquals(true, result)
        // The static flag and the finishing screen together show that the agreement screen
        // accepted the check and closed itself.
        assertTrue(FaceAuthorizeActivity.is_authorized && authorize.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(authorize).resultCode)
    }

    @Test
    fun registerEnrolsTheFace() {
        login("face-add")
        val authorize = authorize { FaceKit.register(it) }
        assertEquals("身份认证", title(authorize))
        assertEquals(Activity.RESULT_OK, liveness(authorize))
        assertEquals("人脸录入成功", ShadowToast.getTextOfLatestToast())
        // Enrolment is checked on the server side, under the id that the server holds for the
        // login face-add.
        assertTrue("u-face-add" in server.face.enrolled)
    }

    @Test
    fun realNameAuthSendsNameAndIdCard() {
        login("face-real")
        var result = false
        val authorize = authorize { FaceKit.realNameAuth(it, "张三", "110101199001011234") { ok -> result = ok } }
        assertEquals("实名认证", title(authorize))
        assertEquals(Activity.RESULT_OK, liveness(authorize))
        assertEquals("张三", server.face.realNames["u-face-real"])
        assertEquals("110101199001011234", server.face.idCards["u-face-real"])
        assertTrue(result)
        assertEquals(Activity.RESULT_OK, shadowOf(authorize).resultCode)
    }

    @Test
    fun emptyImageIsRefused() {
        login("face-empty")
        var failure = ""
        // An empty image goes straight to the API to show the server's refusal; onFailure joins
        // status and message into failure, e.g. status 1 followed by its message.
        FaceApi.doFaceVerify("", object : Network.OnResponseBaseListener {
            override fun onSuccess() {}
            override fun onFailure(status: Int, message: String) { failure = "$status$message" }
        })
        // failure stays empty until the failure callback runs, so this wait ends only on the
        // failure path.
        waitUntil { failure.isNotEmpty() }
        assertEquals("1未检测到人脸", failure)
        // The liveness screen answers a refusal with RESULT_CANCELED: the agreement screen stays for a retry.
        var result: Boolean? = null
        val authorize = authorize { FaceKit.login(it) { ok -> result = ok } }
        val request = shadowOf(authorize).nextStartedActivityForResult.intent
        // No capture runs here: a RESULT_CANCELED answer with an empty Intent is fed straight to
        // the agreement screen.
        shadowOf(authorize).receiveResult(request, Activity.RESULT_CANCELED, Intent())
        assertEquals(false, result)
        // After a cancelled check the confirm button carries the retry label, and the screen stays
        // open for another try.
        assertEquals("重新验证人脸", authorize.findViewById<TextView>(R.id.to_authorize)!!.text.toString())
        assertFalse(authorize.isFinishing)
        // A refused camera closes the capture as cancelled, with no new prompt.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val screen = Robolectric.buildActivity(BdFaceLivenessActivity::class.java, request).setup().get()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).nextStartedActivity.action)
        // No dialog answers under Robolectric, so the camera denial is delivered to the screen by
        // hand.
        screen.onRequestPermissionsResult(99, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // null means the denial started nothing further, no second prompt and no other screen.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
