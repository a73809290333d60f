/*
 * Covers the real-name screen's checks, through two helpers that other account tests use.
 * passFace() plays the face check a host started. It builds the agreement screen from the host's
 * next started intent, taps authorize, grants the camera and runs the liveness screen until it
 * finishes, then hands its result code back. realName() builds the real-name screen, types the
 * name and ID it is given and taps next. The test checks each refusal made before the face step,
 * the prefilled path, and that neither value reaches the system log.
 */
package com.ixdalio.rx.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Passes the face check host started: its agreement screen, then the liveness capture. */
fun passFace(host: Activity) {
    // Consumes the host's next started activity, which must be the agreement screen.
    val authorize = Robolectric.buildActivity(FaceAuthorizeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    authorize.findViewById<View>(R.id.to_authorize)!!.performClick()
    val request = shadowOf(authorize).nextStartedActivityForResult
    // The camera permission is granted before the liveness screen is created, so its setup already
    // finds it.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    val liveness = Robolectric.buildActivity(BdFaceLivenessActivity::class.java, request.intent).setup().get()
    // The looper runs until the liveness screen finishes itself. Its result code then goes back to
    // the agreement screen as Android would deliver it.
    waitUntil { liveness.isFinishing }
    shadowOf(authorize).receiveResult(request.intent, shadowOf(liveness).resultCode, null)
}

/** The real-name screen host started, filled in (name, ID) and sent on; null leaves a field as it is. */
fun realName(intent: Intent, name: String?, id: String?): RealNameAuthActivity {
    val activity = Robolectric.buildActivity(RealNameAuthActivity::class.java, intent).setup().get()
    // A null value keeps whatever the intent's extras prefilled.
    name?.let { activity.findViewById<EditText>(R.id.realName)!!.setText(it) }
    id?.let { activity.findViewById<EditText>(R.id.realNameId)!!.setText(it) }
    activity.findViewById<View>(R.id.realNameNextButton)!!.performClick()
    return activity
}

@RunWith(RobolectricTestRunner::class)
class RealNameTest {

    @get:Rule
    val answered = Answered()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun checksNameThenIdBeforeTheFace() {
        // With no extras the fields start empty, so only the typed values are checked.
        val empty = Intent(app, RealNameAuthActivity::class.java)
        // Each triple is name, ID and expected toast: a blank name, an empty ID, and an ID of 17
        // digits.
        for ((name, id, toast) in listOf(Triple(" ", "110101199001011234", "请填写真实姓名"),
                Triple("张三", "", "请填写身份证号"), Triple("张三", "11010119900101123", "请输入18位身份证号"))) {
            val activity = realName(empty, name, id)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            // The autofill marker stays hidden when nothing came from the server.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.realNameAutoFillHit)!!.visibility)
        }
        // What the server already holds is filled in and marked; it goes on to the face check as it is.
        val known = realName(Intent(empty).putExtra("realName", "王五").putExtra("idCard", "370102199202021234"), null, null)
        // Both values arrive as the realName and idCard extras, and null arguments leave the
        // fields exactly as prefilled.
        assertEquals("王五", known.findViewById<EditText>(R.id.realName)!!.text.toString())
        assertEquals(View.VISIBLE, known.findViewById<View>(R.id.realNameAutoFillHit)!!.visibility)
        assertEquals(FaceAuthorizeActivity::class.java.name, shadowOf(known).nextStartedActivity.component!!.className)
        // Neither the name nor the ID number goes to the system log.
        assertTrue(ShadowLog.getLogs().none { "王五" in it.msg || "370102199202021234" in it.msg })
    }
}
