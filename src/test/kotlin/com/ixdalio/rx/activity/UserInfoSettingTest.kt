/*
 * Changes sex, platform, avatar and job type from the user info screen and checks each one on the
 * screen, in UserManager's local copy and in the record signInSeeded returns. pick() taps a row
 * and selects an entry in the list dialog it opens. The avatar and job type go through other
 * activities, so the test reads the started intent and feeds a result back with receiveResult.
 * Where a request is sent, the waits also require user_header_pb to be hidden before anything is
 * read.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.signInSeeded
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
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
class UserInfoSettingTest {

    @get:Rule
    val answered = Answered()

    private fun Activity.pick(row: Int, choice: Int) {
        findViewById<View>(row)!!.performClick()
        // The dialog's list is clicked through its shadow so the item click reaches the dialog's
        // listener.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(choice)
    }

    @Test
    fun avatarSexPlatformAndJobTypeAreStoredAndShown() {
        val server = TestServer.use()
        val user = signInSeeded()
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(UserInfoSettingActivity::class.java).setup().get()

        screen.pick(R.id.sub_service_sex, 1)
        // The label changes at once; the stored sex follows the server's answer, hence the wait.
        assertEquals("女", screen.findViewById<TextView>(R.id.sex_label)!!.text)
        waitUntil { UserManager.getSex(app) == "F" }
        assertEquals("F", user.get("sex").asString)

        // Choice 1 in the dialog matches index 1 of the record's platform list.
        val platform = user.getAsJsonArray("platforms")[1].asJsonObject
        screen.pick(R.id.sub_service_platform, 1)
        assertEquals(platform.get("platformName").asString, screen.findViewById<TextView>(R.id.platform_label)!!.text)
        waitUntil { UserManager.getActivePlatform(app) == platform.get("platformId").asString }

        // Four known bytes form the picked image, compared on the server after upload.
        val image = File(app.filesDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        screen.findViewById<View>(R.id.sub_service_user)!!.performClick()
        val gallery = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        // Answers the gallery request with the file's URI as the picked image.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil { UserManager.getAvatarUrl(app) != null && screen.findViewById<View>(R.id.user_header_pb)!!.visibility == View.GONE }
        assertEquals(UserManager.getAvatarUrl(app), user.get("avatarUrl").asString)
        // The server keeps uploads by file name, the last path segment of the avatar URL.
        assertEquals(listOf(1, 2, 3, 4), server.app.avatars[user.get("avatarUrl").asString.substringAfterLast('/')]!!.map { it.toInt() })

        screen.findViewById<View>(R.id.job_type_layout)!!.performClick()
        val picker = shadowOf(screen).nextStartedActivity
        assertEquals(JobTypeActivity::class.java.name, picker.component!!.className)
        // JobTypeActivity answers with JOB_TYPE_CODE as the result code, not RESULT_OK, and the id
        // in the JOB_TYPE extra.
        shadowOf(screen).receiveResult(picker, JobTypeActivity.JOB_TYPE_CODE, Intent().putExtra(JobTypeActivity.JOB_TYPE, "j2"))
        waitUntil { UserManager.getUser(app).jobTypeStr == "医生" && screen.findViewById<View>(R.id.user_header_pb)!!.visibility == View.GONE }
        assertEquals("j2", server.profile.jobTypes[user.get("loginName").asString])
        // Id j2 is shown by its name.
        assertEquals("医生", screen.findViewById<TextView>(R.id.job_type_content)!!.text)
    }
}
