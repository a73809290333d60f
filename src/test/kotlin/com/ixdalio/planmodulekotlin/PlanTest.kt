/*
 * Robolectric tests of the training plan screens against the local test server: plan list, plan
 * detail, the unselected-course picker, course chapters, activation through an order, progress
 * saved locally and then on the server, chapter download and an exam. Helpers chain the screens:
 * each one signs in, builds a screen, taps a row and builds the next activity from the intent the
 * previous one started. After each step they wait until its loading view hides or its refresh
 * stops. Tests seed server state, such as activated plans and progress, before opening screens.
 * Some tests point Network.baseUrl at an address where connecting fails, then call
 * TestServer.use() to get answers again.
 */
package com.ixdalio.planmodulekotlin

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixdalio.dialog.CommonDialogFragment
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.planmodulekotlin.activity.PlanVideo
import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.row
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import com.ixdalio.qx.R
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.alipay.sdk.app.PayTask
import com.ixdalio.examkit.ExamActivity
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.planmodulekotlin.entities.LocalProgress
import com.ixdalio.planmodulekotlin.entities.LocalProgressTable
import com.ixdalio.planmodulekotlin.extensions.database
import com.ixdalio.planmodulekotlin.extensions.parseOpt
import com.ixdalio.planmodulekotlin.utils.ProgressUtil
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.payment.OrderActivity
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.PlatformServer

/**
 * Every test runs on an 800dp-tall screen, so the number of rows the lists lay out depends on this
 * height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class PlanTest {

    @get:Rule
    val answered = Answered()

    /**
     * Set anew before each test. Tests seed its plans, progress and payments, and read back what
     * the screens sent.
     */
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = TestServer.use()
    }

    /**
     * Signs in as login and builds the list screen through its full lifecycle. It then waits until
     * the loading layout is gone, so the rows or the empty layout are in place.
     */
    private fun planList(login: String): PlanListActivity {
        signIn(login)
        val activity = Robolectric.buildActivity(PlanListActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.refresh_data_layout)!!.visibility == View.GONE }
        return activity
    }

    /** The detail screen as a tap on the list's first row opens it. */
    private fun planDetail(login: String, row: Int = 0): ActivityController<PlanDetailActivity> {
        val list = planList(login)
        list.findViewById<RecyclerView>(R.id.recyclerView_plan)!!.row(row).performClick()
        // The detail screen is built from the intent the tapped row started, so it gets whatever
        // extras the row put there.
        val controller = Robolectric.buildActivity(PlanDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        waitUntil { controller.get().findViewById<View>(R.id.detail_refresh_data_layout)!!.visibility == View.GONE }
        return controller
    }

    /**
     * Reads a view's text as a String. It throws if the id is not in the activity.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun planListShowsPlansEmptyStateAndFailures() {
        // Only plan 501 is activated for this login, yet the list shows two plans.
        server.activatedPlans.add("zhangsan/501")
        val activity = planList("zhangsan")
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView_plan)!!
        assertEquals(2, rows.adapter!!.itemCount)
        val first = rows.row(0)
        assertEquals("2026年度安全生产培训", first.findViewById<TextView>(R.id.plan_name)!!.text.toString())
        assertEquals("截止时间：2026-12-31", first.findViewById<TextView>(R.id.end_time)!!.text.toString())
        assertEquals("完成进度：0/2", first.findViewById<TextView>(R.id.plan_progress)!!.text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.completed_tag)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_data_layout)!!.visibility)
        // The watermark on the window background carries the login name followed by the app
        // version.
        assertEquals("zhangsan 1.0.3", (activity.window.decorView.background as WaterMarkTextUtil.WaterMark).text)

        // A login with no plans gets the empty layout and its message instead of rows.
        val empty = planList("nobody")
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.no_data_layout)!!.visibility)
        assertEquals("暂无培训计划", text(empty, R.id.no_data_tv))

        // With the base URL at an address where connecting fails, loading the list ends in a toast
        // that starts with the connection-failure text.
        Network.baseUrl = "http://127.0.0.1:1/"
        planList("zhangsan")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接失败.\n"))
    }

    @Test
    fun planDetailShowsActivePlanAndOnlyTheActivationImageOfAnInactiveOne() {
        server.activatedPlans.add("lisi/501")
        val detail = planDetail("lisi").get()
        assertEquals("2026年度安全生产培训", text(detail, R.id.plan_title))
        assertEquals("考核要求：学完必修课并通过结业考试", text(detail, R.id.assess_value))
        assertEquals("请至少添加两门选修课", text(detail, R.id.tip1))
        val tabs = detail.findViewById<TabLayout>(R.id.tab_layout)!!
        assertEquals(listOf("已选课程", "考试"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, detail.findViewById<View>(R.id.not_activate)!!.visibility)

        // Tapping the assessment text opens the tips dialog fragment under the tag "dialog". The
        // main looper is idled so the fragment transaction runs before the lookup.
        detail.findViewById<View>(R.id.assess_value)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val tips = detail.supportFragmentManager.findFragmentByTag("dialog") as CommonDialogFragment
        assertTrue(tips.dialog!!.isShowing)

        // Row 1 is a plan not activated for this login. Only its activation image shows, and the
        // tabs, pager and add button are hidden.
        val inactive = planDetail("lisi", 1).get()
        assertEquals(View.VISIBLE, inactive.findViewById<View>(R.id.not_activate)!!.visibility)
        for (id in listOf(R.id.tab_layout, R.id.view_pager, R.id.add_course_btn)) {
            assertEquals(View.GONE, inactive.findViewById<View>(id)!!.visibility)
        }
    }

    /**
     * Activates plan 501 for login, opens its detail and taps the add-course button. It then
     * builds the unselected-course screen from the started intent and waits for its first page.
     */
    private fun unselected(login: String): UnselectedCourseActivity {
        server.activatedPlans.add("$login/501")
        val detail = planDetail(login).get()
        detail.findViewById<View>(R.id.add_course_btn)!!.performClick()
        val activity = Robolectric.buildActivity(UnselectedCourseActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        waitForList(activity)
        return activity
    }

    private fun waitForList(activity: UnselectedCourseActivity) {
        // A load counts as finished once the swipe-refresh indicator stops.
        waitUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.unselected_course_refresh)!!.isRefreshing }
    }

    @Test
    fun unselectedCoursesFilterSortPageAndRefresh() {
        val activity = unselected("zhaolei")
        // The first page holds 10 courses, and the price sort header is shown.
        assertEquals(10, activity.unselectedCourse.size)
        assertEquals("选修课可按需添加到计划中", text(activity, R.id.unselected_tip))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.price_ll)!!.visibility)

        // Sorting by class hours gives an ascending list.
        activity.findViewById<View>(R.id.class_hours_ll)!!.performClick()
        waitForList(activity)
        val hours = activity.unselectedCourse.map { it.class_hours }
        assertEquals(hours.sorted(), hours)

        activity.findViewById<View>(R.id.price_ll)!!.performClick()
        waitForList(activity)
        // After a second tap on price, the fees come back in descending order.
        activity.findViewById<View>(R.id.price_ll)!!.performClick()
        waitForList(activity)
        val fees = activity.unselectedCourse.map { it.class_fee }
        assertEquals(fees.sortedDescending(), fees)

        val list = activity.findViewById<RecyclerView>(R.id.listView)!!
        // Scrolling to the last of the 10 rows and idling brings the list to its end before paging
        // is tried.
        list.scrollToPosition(9)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A page that failed is asked for again, and a second stop before the answer asks for no
        // further page.
        Network.baseUrl = "http://127.0.0.1:1/"
        list.smoothScrollBy(0, 50)
        // The failed page request shows exactly one toast.
        waitUntil { ShadowToast.shownToastCount() == 1 }
        // Points the network back at the test server, so the retried page request is answered.
        TestServer.use()
        repeat(2) { list.smoothScrollBy(0, 50); list.stopScroll() }
        // The next page adds 2 courses, 12 in all, and pageOffset ends at 2.
        waitUntil { activity.unselectedCourse.size == 12 }
        assertEquals(2, activity.pageOffset)

        // Opening the category filter and picking required leaves the one required course and
        // relabels the category header.
        activity.findViewById<View>(R.id.category_ll)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.filter_required)!!.performClick()
        waitForList(activity)
        assertEquals(listOf("消防安全基础"), activity.unselectedCourse.map { it.name })
        assertEquals("必修", text(activity, R.id.category))

        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, as a pull would call it. The required filter is kept, so
        // one course remains.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(activity.findViewById(R.id.unselected_course_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitForList(activity)
        assertEquals(1, activity.unselectedCourse.size)
    }

    @Test
    fun addCourseMovesItIntoThePlan() {
        val activity = unselected("sunli")
        val first = activity.unselectedCourse[0]
        // Taps the add button in the first row. The success toast shows that the server answered.
        activity.findViewById<RecyclerView>(R.id.listView)!!.row(0).findViewById<View>(R.id.add_course_btn)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "添加成功" }
        assertTrue(first !in activity.unselectedCourse)

        // A freshly opened detail screen must list the added course among the plan's courses.
        val detail = planDetail("sunli").get()
        assertTrue(detail.planInfo!!.courses!!.any { it.id == first.id })
    }

    /** The chapters screen as a tap on the plan's first selected course opens it. */
    private fun courseDetail(login: String): ActivityController<CourseDetailActivity> {
        server.activatedPlans.add("$login/501")
        val detail = planDetail(login).get()
        val page = detail.findViewById<ViewPager>(R.id.view_pager)!!
        // The pager creates its pages after the detail loads, so the test waits for the first
        // page's list before tapping.
        waitUntil { page.getChildAt(0) is RecyclerView }
        (page.getChildAt(0) as RecyclerView).row(0).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        // The chapters screen gets plan id 501 as the plan_id extra.
        assertEquals("501", intent.getStringExtra("plan_id"))
        val controller = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup()
        waitUntil { controller.get().findViewById<View>(R.id.detail_refresh_data_layout)!!.visibility == View.GONE }
        return controller
    }

    @Test
    fun courseDetailShowsChaptersWithStatusAndExpandingDescription() {
        // With progress 180 seeded for chapter c1-1 and 30 for c1-2, the first chapter shows as
        // finished and the second as in progress.
        server.plans.progress["zhouqiang/501/c1-1"] = 180
        server.plans.progress["zhouqiang/501/c1-2"] = 30
        val controller = courseDetail("zhouqiang")
        val activity = controller.get()
        assertEquals("安全生产法律法规", text(activity, R.id.course_name))
        assertEquals("讲师：王建国", text(activity, R.id.teacher))
        val chapters = activity.findViewById<RecyclerView>(R.id.chapter_list)!!
        assertEquals(listOf("已完成", "学习中"), (0..1).map {
            chapters.row(it).findViewById<TextView>(R.id.status)!!.text.toString()
        })

        // The description is measured as it arrives, so it must arrive on a laid-out screen: the
        // screen reloads when it comes back to the front.
        controller.pause().resume()
        waitUntil { activity.findViewById<View>(R.id.detail_refresh_data_layout)!!.visibility == View.GONE }
        // After the reload the chapter list still holds exactly one item decoration.
        assertEquals(1, chapters.itemDecorationCount)
        assertEquals("展开", text(activity, R.id.expanded_view))
        // Tapping the toggle switches its label from 展开 to 收起 and lifts the description's line
        // limit to Int.MAX_VALUE.
        activity.findViewById<View>(R.id.expanded_view)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("收起", text(activity, R.id.expanded_view))
        assertEquals(Int.MAX_VALUE, activity.findViewById<TextView>(R.id.info)!!.maxLines)
    }

    @Test
    fun activationOpensTheOrderScreenAndOnlyAPaidOrderActivates() {
        val detail = planDetail("wangfang").get()
        // Tapping the activation image starts the order screen for a result, with request code
        // 10000 and a configuration that offers Alipay, an activation card and the price.
        detail.findViewById<View>(R.id.not_activate)!!.performClick()
        val order = shadowOf(detail).nextStartedActivityForResult
        assertEquals(10000, order.requestCode)
        val config = order.intent.getSerializableExtra(OrderActivity.ARG_PLAN) as PlanOrderConfiguration
        assertTrue(config.isShowAlipay && config.isShowActivateCard && config.isShowPrice)

        val screen = Robolectric.buildActivity(OrderActivity::class.java, order.intent).setup().get()
        // A card the server does not accept shows 激活卡无效. An Alipay attempt before payment shows
        // 支付未完成, and the screen stays open with the plan still inactive.
        screen.findViewById<EditText>(R.id.payment_card_no)!!.setText("8888")
        screen.findViewById<EditText>(R.id.payment_card_pwd)!!.setText("1234")
        screen.findViewById<View>(R.id.payment_card_activate)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "激活卡无效" }
        screen.findViewById<View>(R.id.payment_alipay)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "支付未完成" }
        assertFalse(screen.isFinishing)
        assertFalse("wangfang/501" in server.activatedPlans)

        // PayTask.paid is set and this login's order is marked paid on the server, so the next
        // Alipay tap finishes the order screen. The finally clears the flag even if the wait
        // fails.
        PayTask.paid = true
        try {
            server.payment.markOrderPaid(server.payment.orders.entries.first { it.value.loginName == "wangfang" }.key)
            screen.findViewById<View>(R.id.payment_alipay)!!.performClick()
            waitUntil { screen.isFinishing }
        } finally {
            PayTask.paid = false
        }
        // The order screen finishes with result code 176. Handing that result to the detail screen
        // hides the activation image and shows the add-course button.
        assertEquals(176, shadowOf(screen).resultCode)
        shadowOf(detail).receiveResult(order.intent, 176, null)
        waitUntil { detail.findViewById<View>(R.id.not_activate)!!.visibility == View.GONE }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.add_course_btn)!!.visibility)

        // For the plan in row 1, the activation tap only shows a toast saying the plan cannot be
        // activated.
        val noPayment = planDetail("wangfang", 1).get()
        noPayment.findViewById<View>(R.id.not_activate)!!.performClick()
        assertEquals("该计划暂不支持激活", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Queries the local progress table for the login's row inside database.use. It returns what
     * parseOpt builds, or null if nothing was assigned.
     */
    private fun localRow(activity: Activity, login: String): LocalProgress? {
        var row: LocalProgress? = null
        activity.database.use {
            row = select(LocalProgressTable.TABLE_NAME).whereArgs("${LocalProgressTable.LOGIN_NAME} = {login}", "login" to login)
                    .parseOpt { LocalProgress(HashMap(it)) }
        }
        return row
    }

    /** Taps the first chapter, answers the player's start with the second it reached and gives what it played. */
    private fun play(activity: CourseDetailActivity, second: Int): PlanVideo {
        // Drains the queue of screens started for a result, so the next one read is the player.
        while (shadowOf(activity).nextStartedActivityForResult != null) {
            // The screens opened on the way here.
        }
        activity.findViewById<RecyclerView>(R.id.chapter_list)!!.row(0).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val player = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY, player.requestCode)
        // The player's result carries the reached position under ARG_PLAY_PROCESS.
        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, Intent().putExtra("ARG_PLAY_PROCESS", second))
        return player.intent.getSerializableExtra("ARG_VIDEO") as PlanVideo
    }

    @Test
    fun playingAChapterSavesItsProgressLocallyThenOnTheServer() {
        val controller = courseDetail("qianwei")
        val activity = controller.get()
        // Playing to 150 stores 150 on the server, and then the local row is marked uploaded.
        play(activity, 150)
        waitUntil { server.plans.progress["qianwei/501/c1-1"] == 150 }
        waitUntil { localRow(activity, "qianwei")!!.uploaded }

        controller.pause().resume()
        waitUntil { activity.findViewById<View>(R.id.detail_refresh_data_layout)!!.visibility == View.GONE }
        // A later play that reaches only 100 leaves the stored location at 150, so the smaller
        // position does not lower it.
        play(activity, 100)
        assertEquals(150f, localRow(activity, "qianwei")!!.location)

        // With the server unreachable, 170 is still stored locally. Once the test server is back,
        // checkProgress uploads it and marks the row uploaded.
        Network.baseUrl = "http://127.0.0.1:1/"
        play(activity, 170)
        waitUntil { localRow(activity, "qianwei")!!.location == 170f }
        TestServer.use()
        ProgressUtil.checkProgress(activity, "qianwei")
        waitUntil { server.plans.progress["qianwei/501/c1-1"] == 170 && localRow(activity, "qianwei")!!.uploaded }
    }

    @Test
    fun downloadingAChapterGoesFromWaitingToDoneAndKeepsTheFileThatThenPlays() {
        val activity = courseDetail("zhengyu").get()
        val row = activity.findViewById<RecyclerView>(R.id.chapter_list)!!.row(0)
        // Tapping download raises an alert dialog, and its positive button lets the download go
        // ahead.
        row.findViewById<Button>(R.id.load_button)!!.performClick()
        val allow = ShadowAlertDialog.getLatestDialog() as AlertDialog
        allow.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the first download item to reach status 3, and then for the chapter's video to
        // point at a local file.
        waitUntil { activity.adapter!!.downloadItems.firstOrNull()?.status == 3 }
        waitUntil { activity.chapters[0].video!!.startsWith("file://") }
        val item = Download.getDownloadItemsByGroupAndType("安全生产法律法规", "2026年度安全生产培训").single()
        // The stored file holds 32768 bytes, and the row's label reads 已下载.
        assertEquals(32768L, File(item.location!!).length())
        val shown = activity.findViewById<RecyclerView>(R.id.chapter_list)!!.row(0)
        assertEquals("已下载", shown.findViewById<TextView>(R.id.load_tv)!!.text.toString())
        // Playing the chapter now hands the player the local file URL.
        assertEquals("file://${item.location}", play(activity, 0).videoUrl)
    }

    @Test
    fun anExamFromTheExamsTabIsTakenAndScored() {
        server.activatedPlans.add("fenglin/501")
        signIn("fenglin")
        val detail = planDetail("fenglin").get()
        // Selecting the second tab makes the pager create the exams list as its second child.
        detail.findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(1)!!.select()
        val page = detail.findViewById<ViewPager>(R.id.view_pager)!!
        waitUntil { page.getChildAt(1) is RecyclerView }
        val exam = (page.getChildAt(1) as RecyclerView).row(0)
        assertEquals("安全生产结业考试", exam.findViewById<TextView>(R.id.exam_name)!!.text.toString())
        exam.findViewById<View>(R.id.to_exam)!!.performClick()

        val screen = Robolectric.buildActivity(ExamActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val questions = screen.findViewById<android.widget.LinearLayout>(R.id.exam_questions)!!
        waitUntil { questions.childCount > 0 }
        // The correct answers come from the test server's own question data for exam 701. Each
        // radio group gets the button at its answer index checked.
        val answers = server.data.getAsJsonObject("examQuestions").getAsJsonArray("701")
        val groups = (0 until questions.childCount).map { questions.getChildAt(it) }.filterIsInstance<RadioGroup>()
        groups.forEachIndexed { i, group -> (group.getChildAt(answers[i].asJsonObject["answer"].asInt) as RadioButton).isChecked = true }
        screen.findViewById<View>(R.id.exam_submit)!!.performClick()
        waitUntil { screen.findViewById<TextView>(R.id.exam_score)!!.text.toString() == "得分：100" }
        // The server records a single score of 100 for this login and exam.
        assertEquals(listOf(100), server.examScores["fenglin/701"])
    }
}
