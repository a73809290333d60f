/*
 * Exercises TaoCourseInfoActivity, the course detail screen, against the test server. It covers
 * tabs by course type, previews and joining, ordered study, progress saving, study-time reporting
 * and its limit, face checks, class tests, comments, favourites and packages. setUp swaps
 * Robolectric's media info provider, so every source handed to a player is recorded in played;
 * playing compares only the latest one with a media URL on the server's port. open signs in and
 * builds the screen for a course id; study and secondSection build on it by marking course 101
 * bought and seeding progress. server.courses keys progress as login/course/section and bought as
 * login/course.
 */
package com.ixdalio.rx.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ixdalio.mediakit.ui.widget.CourseVideoView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.face.BdFaceLivenessActivity
import com.ixdalio.rx.face.FaceLinvenessConfig
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.payment.OrderActivity
import com.ixdalio.rx.row
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.PlatformServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class CourseTest {

    @get:Rule
    val answered = Answered()

    private lateinit var server: PlatformServer

    /** The media the player was handed, in order. */
    private val played = mutableListOf<DataSource>()

    @Before
    fun setUp() {
        // Assigned before each case, and read by every helper and case that follows.
        server = TestServer.use()
        // Every player's source is recorded in order and reported as 60000 ms long, which matches
        // the 60-second duration the cases pass to onProgress.
        ShadowMediaPlayer.setMediaInfoProvider {
            played.add(it)
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
    }

    private fun open(login: String, courseId: String): ActivityController<TaoCourseInfoActivity> {
        signIn(login)
        val intent = Intent(RuntimeEnvironment.getApplication(), TaoCourseInfoActivity::class.java).putExtra("course_id", courseId)
        val controller = Robolectric.buildActivity(TaoCourseInfoActivity::class.java, intent).setup()
        // Waits for either outcome, so a course id the server lacks returns with its toast instead
        // of waiting for a course that never comes.
        waitUntil { controller.get().course != null || ShadowToast.getLatestToast() != null }
        return controller
    }

    private fun tabs(activity: Activity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)!!
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.visibility

    /** The row of the "目录" or "课程" tab at position. */
    private fun catalogRow(activity: TaoCourseInfoActivity, position: Int): View {
        // Moving the pager to page 1 creates that page's fragment, whose view is waited for before
        // its list is read.
        activity.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        waitUntil { activity.pageAdapter.fragments[1].view != null }
        return activity.pageAdapter.fragments[1].requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.row(position)
    }

    private fun latestDialogMessage() =
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun clickDialog(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Only the latest source counts, so a section played earlier can't satisfy a later wait.
     */
    private fun playing(media: String) = played.lastOrNull() == DataSource.toDataSource("http://127.0.0.1:${server.port()}/media/$media.mp4")

    @Test
    fun aCourseOpensWithTabsByTypeBuyButtonAndErrorView() {
        // Course 101 shows introduction and catalogue tabs, 102 shows no tab layout, and 103, a
        // package, shows introduction and courses tabs with a toolbar title.
        val series = open("kf1", "101").get()
        assertEquals(listOf("简介", "目录"), tabs(series))
        assertEquals(View.VISIBLE, visibility(series, R.id.buy_button))
        assertEquals(R.drawable.favar_icon, shadowOf(shadowOf(series).optionsMenu.findItem(R.id.favar).icon).createdFromResId)
        assertEquals(View.GONE, visibility(open("kf1", "102").get(), R.id.tab_layout))
        val pack = open("kf1", "103").get()
        assertEquals(listOf("简介", "课程"), tabs(pack))
        assertEquals(View.VISIBLE, visibility(pack, R.id.toolbar_title))

        val missing = open("kf1", "999").get()
        // An id the server lacks leaves course null, and the error comes back as a toast.
        assertEquals("课程不存在(1)", ShadowToast.getTextOfLatestToast())
        assertTrue(missing.course == null)
    }

    @Test
    fun previewsAndFreeSectionsPlayWithoutBuyingOthersAskToJoin() {
        val series = open("kf2", "101").get()
        // Row 1's section plays without buying, while row 2 asks the user to join the course
        // first.
        catalogRow(series, 1).performClick()
        waitUntil { playing("101-1-1") }
        catalogRow(series, 2).performClick()
        assertEquals("将课程加入学习后观看视频", latestDialogMessage())

        val activity = open("kf2", "102").get()
        // On course 102, the first cover tap plays the preview and the second plays section
        // 102-1-2; the third shows the tip to buy for the full video.
        activity.findViewById<View>(R.id.cover_layout)!!.performClick()
        waitUntil { playing("102-preview") }
        activity.findViewById<View>(R.id.cover_layout)!!.performClick()
        waitUntil { playing("102-1-2") }
        activity.findViewById<View>(R.id.cover_layout)!!.performClick()
        assertEquals("购买后可观看完整视频", activity.findViewById<TextView>(R.id.tip_text)!!.text.toString())
    }

    @Test
    fun aFreeCourseIsJoinedAndAPaidOneStaysUnboughtUntilPaid() {
        val controller = open("kf3", "101")
        val free = controller.get()
        catalogRow(free, 1).performClick()
        waitUntil { playing("101-1-1") }
        // Reports 10 s into the 60 s section before joining.
        free.onProgress(60, 10)
        // Course 101 is free for kf3, so the buy button joins it at once, and the button hides
        // when that succeeds.
        free.findViewById<View>(R.id.buy_button)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "加入学习成功" }
        waitUntil { visibility(free, R.id.buy_button) == View.GONE }
        // Left and come back to before a section of the joined course is chosen
        controller.pause().resume()
        assertFalse(free.isFinishing)

        val paid = open("kf3", "102").get()
        paid.findViewById<View>(R.id.buy_button)!!.performClick()
        // Buying a paid course starts OrderActivity for a result with request code 10000.
        val order = shadowOf(paid).nextStartedActivityForResult
        assertEquals(10000, order.requestCode)
        assertEquals(OrderActivity::class.java.name, order.intent.component!!.className)
        val screen = Robolectric.buildActivity(OrderActivity::class.java, order.intent).setup().get()
        // Paying with Alipay here ends with the payment-not-completed toast, and the server keeps
        // the course unbought.
        screen.findViewById<View>(R.id.payment_alipay)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "支付未完成" }
        assertFalse("kf3/102" in server.courses.bought)
    }

    /** A bought course 101 playing its first section from where the user left it. */
    private fun study(login: String): ActivityController<TaoCourseInfoActivity> {
        // Marks course 101 as bought for this login, in the login/course key form.
        server.courses.bought.add("$login/101")
        val controller = open(login, "101")
        controller.get().findViewById<View>(R.id.cover_layout)!!.performClick()
        waitUntil { playing("101-1-1") }
        return controller
    }

    @Test
    fun aBoughtCourseIsStudiedInOrderResumingAndGoingOnAfterTheCountdown() {
        // Seeds 30 s of saved progress, so the player is expected to move to at least 30 before
        // going on.
        server.courses.progress["kf4/101/101-1-1"] = 30
        val activity = study("kf4").get()
        val player = activity.findViewById<CourseVideoView>(R.id.video_view)!!
        waitUntil { player.currentPosition >= 30 }

        // Row 4 lies past the section being studied, so the screen asks for study in order.
        catalogRow(activity, 4).performClick()
        assertEquals(activity.getString(R.string.please_study_sequentially), latestDialogMessage())

        // Reporting the full 60 s and then the end of play moves on to 101-1-2 and marks 101-1-1
        // as learned in row 1.
        activity.onProgress(60, 60)
        activity.onPlayFinish()
        waitUntil { playing("101-1-2") }
        assertTrue(catalogRow(activity, 1).findViewById<TextView>(R.id.section_duration_tv)!!.text.endsWith("已学完"))

        // With 101-1-1, 101-1-2 and 101-2-1 done, row 5 (101-2-2) may be chosen; finishing it
        // offers a replay, which starts again at 101-1-1.
        for (section in listOf("1-1", "1-2", "2-1")) server.courses.progress["kf4b/101/101-$section"] = 60
        val last = study("kf4b").get()
        catalogRow(last, 5).performClick()
        waitUntil { playing("101-2-2") }
        last.onProgress(60, 60)
        last.onPlayFinish()
        waitUntil { last.findViewById<TextView>(R.id.tip_text)!!.text.toString() == "意犹未尽,再看一遍!" }
        last.findViewById<View>(R.id.replay_btn)!!.performClick()
        waitUntil { playing("101-1-1") }
    }

    @Test
    fun progressIsSavedOnPauseAndBeforeLeaving() {
        val controller = study("kf5")
        val activity = controller.get()
        // 25 s of progress is saved on pause, both to the server and to the local record of course
        // 101.
        activity.onProgress(60, 25)
        controller.pause()
        waitUntil { server.courses.progress["kf5/101/101-1-1"] == 25 }
        assertEquals(25f, RxDbHelp.getHelper(activity).getRecordById("101", "")!!.playPosition)

        controller.resume()
        activity.onProgress(60, 40)
        // The back key is consumed, returning true; the screen saves 40 s before it finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        waitUntil { activity.isFinishing }
        assertEquals(40, server.courses.progress["kf5/101/101-1-1"])
    }

    @Test
    fun studyTimeIsReportedEveryThirtySecondsAndTheLimitStopsPlaying() {
        val activity = study("kf6").get()
        // starttime is private, so it is set by reflection; moving it 31 s back makes the next
        // report fall past the 30-second interval.
        val start = TaoCourseInfoActivity::class.java.getDeclaredField("starttime").apply { isAccessible = true }
        start.set(activity, Date(System.currentTimeMillis() - 31_000))
        activity.onProgress(60, 30)
        // The study time of 30 s is sent under the user key "u-kf6".
        waitUntil { server.courses.studyTime["u-kf6"] == 30 }

        // 3590 s is seeded as time already studied; the next report brings up the limit dialog and
        // sets limitPlay.
        server.courses.studyTime["u-kf6"] = 3590
        activity.onProgress(60, 60)
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        assertTrue(activity.limitPlay)
        // The dialog's positive button ends the screen.
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    /** Course 101's second section, which has a face check at 20 s and a class test at 40 s. */
    private fun secondSection(login: String): TaoCourseInfoActivity {
        // A finished first section lets row 2, the second section, be chosen.
        server.courses.progress["$login/101/101-1-1"] = 60
        val activity = study(login).get()
        catalogRow(activity, 2).performClick()
        waitUntil { playing("101-1-2") }
        return activity
    }

    @Test
    fun aFaceCheckAtTheSectionsSecondLetsPlayGoOnOnlyWhenPassed() {
        // The face check is run with the camera permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = secondSection("kf7")
        // Progress at 20 s reaches the section's face check, which asks through a dialog first.
        activity.onProgress(60, 20)
        assertEquals("继续播放视频前，请先进行人脸验证", latestDialogMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // Accepting the dialog starts BdFaceLivenessActivity with the liveness request code, and
        // the server records the check for this user and section.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.requestCode == FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE }
        val face = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BdFaceLivenessActivity::class.java.name, face.intent.component!!.className)
        assertTrue("u-kf7/101-1-2" in server.courses.faceChecks)

        // A cancelled result shows the retry dialog, and RESULT_OK clears checkingFace.
        shadowOf(activity).receiveResult(face.intent, Activity.RESULT_CANCELED, null)
        assertEquals("验证失败，请重新进行人脸验证", latestDialogMessage())
        shadowOf(activity).receiveResult(face.intent, Activity.RESULT_OK, null)
        assertFalse(activity.checkingFace)

        // FACE_OVER_TIMES lets play go on: a new source must be recorded, and it must be the same
        // section.
        val before = played.size
        shadowOf(activity).receiveResult(face.intent, BdFaceLivenessActivity.FACE_OVER_TIMES, null)
        waitUntil { played.size > before && playing("101-1-2") }
    }

    @Test
    fun theClassTestOpensAtItsSecond() {
        val activity = secondSection("kf8")
        // Progress at 40 s reaches the class test, which opens WebActivity for a result with back
        // disabled; its URL carries the user, section and second.
        activity.onProgress(60, 40)
        val test = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, test.intent.component!!.className)
        assertTrue(test.intent.getStringExtra("Url")!!.endsWith("#/m/classTest/u-kf8/101-1-2/40/37?title_bar_mode=none"))
        assertFalse(test.intent.getBooleanExtra("ENABLE_BACK", true))
    }

    @Test
    fun aCommentIsPostedNotWhenEmptyAndOnesOwnIsDeleted() {
        val activity = open("kf9", "101").get()
        // The second page is read first, so the reload after posting makes the list shorter
        val comments = activity.pageAdapter.fragments[0].requireView() as RecyclerView
        // 12 rows arrive first, and scrolling to row 11 brings the count to 15; row 13 holds a
        // known comment.
        waitUntil { comments.adapter!!.itemCount == 12 }
        comments.scrollToPosition(11)
        waitUntil { comments.adapter!!.itemCount == 15 }
        comments.scrollToPosition(14)
        assertEquals("讲得很清楚，受益匪浅。", comments.row(13).findViewById<TextView>(R.id.content)!!.text.toString())
        activity.findViewById<View>(R.id.comment_tool_layout)!!.performClick()
        // Sending empty text sets an error on the field instead of posting.
        activity.findViewById<View>(R.id.comment_btn)!!.performClick()
        val text = activity.findViewById<EditText>(R.id.comment_text)!!
        assertEquals("评论内容不能为空", text.error.toString())
        text.setText("讲得很清楚")
        activity.findViewById<View>(R.id.comment_btn)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "评论成功" }
        // The first page again, then, at the list's end, the second
        waitUntil { comments.adapter!!.itemCount == 16 }

        comments.scrollToPosition(0)
        // The new comment shows at row 2 with its delete control visible, while row 3's control
        // stays hidden.
        waitUntil { comments.row(2).findViewById<TextView>(R.id.content)!!.text.toString() == "讲得很清楚" }
        val mine = comments.row(2).findViewById<View>(R.id.delete_ll)!!
        assertEquals(View.VISIBLE, mine.visibility)
        assertEquals(View.GONE, comments.row(3).findViewById<View>(R.id.delete_ll)!!.visibility)
        mine.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" }
        waitUntil { comments.row(2).findViewById<TextView>(R.id.content)!!.text.toString() != "讲得很清楚" }
    }

    @Test
    fun favouriteAndUnfavourite() {
        val activity = open("kf10", "101").get()
        shadowOf(activity).clickMenuItem(R.id.favar)
        waitUntil { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        // Each menu click flips the favourite on the server, with a toast for each direction.
        assertTrue(server.comments.isFavor("kf10", "101"))
        shadowOf(activity).clickMenuItem(R.id.favar)
        waitUntil { ShadowToast.getTextOfLatestToast() == "取消收藏" }
        assertFalse(server.comments.isFavor("kf10", "101"))
    }

    @Test
    fun aPackageListsItsCoursesWithProgressOnlyWhenBought() {
        val unbought = open("kf11", "103").get()
        // An unbought package shows empty progress on its course rows.
        assertEquals("", catalogRow(unbought, 1).findViewById<TextView>(R.id.progress)!!.text.toString())

        server.courses.bought.add("kf11/103")
        val bought = open("kf11", "103").get()
        val row = catalogRow(bought, 1)
        // Once bought, the row shows 0% progress, and clicking it opens course 101 with package id
        // 103.
        assertEquals("学习进度:0%", row.findViewById<TextView>(R.id.progress)!!.text.toString())
        row.performClick()
        val course = shadowOf(bought).nextStartedActivity
        assertEquals("101", course.getStringExtra("course_id"))
        assertEquals("103", course.getStringExtra("package_id"))
    }
}
