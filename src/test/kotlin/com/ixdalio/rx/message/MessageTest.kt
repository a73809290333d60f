/*
 * Tests the message centre, the message list and the paper list against TestServer. centre() sets
 * up the server, signs in as the given login, opens the centre and waits for its two category
 * rows. Rows are read by child index, which matches adapter positions because these short lists
 * start at the top. The first test follows a category into its list and back, and the second cuts
 * the network before firing the refresh listener. The third opens the paper list through its
 * static starter and checks the callback and the finish.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageTest {

    @get:Rule
    val answered = Answered()

    /**
     * getChildAt indexes laid-out children, not adapter positions; the two agree here only because
     * each list is shown from the top.
     */
    private fun textView(list: ListView, row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id)!!

    private fun centre(login: String): Pair<MessageCenterActivity, ListView> {
        TestServer.use()
        signIn(login)
        val centre = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        val list = centre.findViewById<ListView>(R.id.message_lv)!!
        // The centre shows exactly two categories, so the wait ends when both rows are laid out.
        waitUntil { list.childCount == 2 }
        return centre to list
    }

    @Test
    fun categoriesShowUnreadCountsAndReadingOneClearsItsCount() {
        val (centre, list) = centre("msg1")
        // The first category starts with two unread messages, shown as a visible badge.
        assertEquals("2", textView(list, 0, R.id.message_item_new_count_tv).text.toString())
        assertEquals(View.VISIBLE, textView(list, 0, R.id.message_item_new_count_tv).visibility)
        assertEquals("本周六22:00至24:00平台维护，期间暂停学习。", textView(list, 0, R.id.message_item_content_tv).text.toString())

        list.performItemClick(list.getChildAt(0), 0, 0)
        // The centre starts the list for a result, so the answer can make it reload its counts.
        val started = shadowOf(centre).nextStartedActivityForResult
        assertEquals("通知公告", started.intent.getStringExtra("TITLE"))
        assertEquals("notice", started.intent.getStringExtra("TYPE"))
        val messages = Robolectric.buildActivity(MessageListActivity::class.java, started.intent).setup().get()
        // The list screen sets RESULT_OK on its own once it has loaded, which the wait observes
        // before the rows are read.
        waitUntil { shadowOf(messages).resultCode == Activity.RESULT_OK }
        val rows = messages.findViewById<ListView>(R.id.message_list_lv)!!
        waitUntil { rows.childCount == 2 }
        assertEquals("平台维护通知", textView(rows, 0, R.id.message_list_title_tv).text.toString())
        assertEquals("2026-03-02 09:00", textView(rows, 0, R.id.message_list_time_tv).text.toString())

        // The result is fed back by hand; the centre reloads, hides the first category's badge and
        // leaves the second category's count at 1.
        shadowOf(centre).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { textView(list, 0, R.id.message_item_new_count_tv).visibility == View.GONE }
        assertEquals("1", textView(list, 1, R.id.message_item_new_count_tv).text.toString())
    }

    @Test
    fun aFailedRefreshStopsTheSpinnerAndKeepsTheRows() {
        val (centre, list) = centre("msg2")
        val swipe = centre.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
        // The unreachable address is set after the rows have loaded, so only the refresh fails.
        Network.baseUrl = "http://127.0.0.1:1/"
        swipe.isRefreshing = true
        // The refresh listener is a private field of SwipeRefreshLayout; reflection fetches it so
        // that onRefresh can be called the way a swipe would, with isRefreshing already true as
        // after a real swipe.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !swipe.isRefreshing }
        // The failed refresh leaves the two loaded rows in place.
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun thePaperListShowsThePapersAndAButtonCallsBack() {
        val server = TestServer.use()
        signIn("paper1")
        // A score of 80 is recorded for paper 701 under this login before the list opens.
        server.examScores["paper1/701"] = mutableListOf(80)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chosen: Pair<String, Int>? = null
        // The callback receives the paper id and the view id of the button that was clicked.
        PaperListActivity.startPaperListActivity(host, PaperType.Mock) { paperId, buttonId -> chosen = paperId to buttonId }
        val papers = Robolectric.buildActivity(PaperListActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = papers.findViewById<ListView>(R.id.paper_list)!!
        waitUntil { list.childCount == 2 }
        assertEquals("安全生产结业考试", textView(list, 0, R.id.paper_name_tv).text.toString())
        assertEquals("安全生产基础知识", textView(list, 0, R.id.paper_course_tv).text.toString())
        assertEquals("3题  30分钟", textView(list, 0, R.id.paper_info_tv).text.toString())
        assertEquals(View.VISIBLE, textView(list, 0, R.id.paper_button).visibility)
        // Only the first paper, 701, shows paper_button; the second shows the start-exam button
        // instead.
        assertEquals(View.GONE, textView(list, 1, R.id.paper_button).visibility)
        assertEquals("开始考试", textView(list, 1, R.id.exam_button).text.toString())

        textView(list, 0, R.id.paper_button).performClick()
        assertEquals("701" to R.id.paper_button, chosen)
        // A button click answers the callback with ("701", R.id.paper_button) and finishes the
        // list.
        assertTrue(papers.isFinishing)
    }
}
