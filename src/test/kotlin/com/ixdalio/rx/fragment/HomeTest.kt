/*
 * Tests the home fragment's Tangram list against TestServer. The cards come from the server and
 * are written to a cache file, and when the server cannot be reached the cached cards are shown
 * instead. The tests also click course, refresh, load-more, tab and link cells and the search
 * entry. start hosts a fresh fragment in a bare AppCompatActivity and waits for every pending
 * answer. The RecyclerView helpers read titles either from laid-out rows (title) or straight from
 * the adapter's cells (titles, after, tap), so cells off screen can be compared too. Expected
 * course lists come from TestServer.server.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.GlobalSearchActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.awaitAnswers
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.row
import com.ixdalio.rx.waitUntil
import com.tmall.wireless.tangram.core.adapter.GroupBasicAdapter
import com.tmall.wireless.tangram.structure.BaseCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val answered = Answered()

    @Before
    fun setUp() {
        // The returned server is not kept; the tests reach it through TestServer.server.
        TestServer.use()
    }

    /** A home page whose answers have all come: a tap on the cards shown from the cache would go to cards that the server's page then replaces. */
    private fun start(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its views exist and its first requests
        // have started before the answers are awaited.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TaoCourseHomeFragment.newInstance()).commitNow()
        awaitAnswers()
        return activity
    }

    private fun AppCompatActivity.list() = findViewById<RecyclerView>(R.id.home_list)!!

    /** The title of the row at position, scrolled into view. */
    private fun RecyclerView.title(position: Int): String {
        // Scrolling first makes the RecyclerView lay out and bind the row, so the lookup finds a
        // view for that position.
        scrollToPosition(position)
        return row(position).findViewById<TextView>(R.id.title)!!.text.toString()
    }

    /** The titles of the cells that the list shows, in order. */
    private fun RecyclerView.titles() = (adapter as GroupBasicAdapter<*, *>).let { cells ->
        (0 until cells.itemCount).map { (cells.getItemByPosition(it) as BaseCell<*>).optStringParam("title") }
    }

    /** The titles of the count rows after the one titled header. */
    private fun RecyclerView.after(header: String, count: Int) = titles().dropWhile { it != header }.drop(1).take(count)

    /** Taps the last cell titled title (the category icons come first), once the cards still loading have come: their rows would move the others. */
    private fun RecyclerView.tap(title: String) {
        awaitAnswers()
        // lastIndexOf picks the last cell with that title, skipping the category icon of the same
        // name near the top.
        val position = titles().lastIndexOf(title)
        scrollToPosition(position)
        row(position).performClick()
    }

    @Test
    fun theCardsComeFromTheServerAndFromTheCacheWhenItIsUnreachable() {
        val list = start().list()
        // The adapter may not be set yet, hence the null-safe count.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("推荐课程", list.title(0))
        assertEquals("安全生产基础知识", list.title(1))
        // The cache file must hold a title from the server's answer, which shows the page was
        // written to it.
        assertTrue(TaoCourseHomeFragment.cacheFileName.readFile(RuntimeEnvironment.getApplication()).contains("安全生产基础知识"))

        // Pointing the base URL at port 1 on the loopback makes the requests fail, so the second
        // home can show only what the cache holds.
        Network.baseUrl = "http://127.0.0.1:1/"
        val cached = start().list()
        assertEquals("安全生产基础知识", cached.title(1))
    }

    @Test
    fun aCourseCellOpensTheCourse() {
        val activity = start()
        waitUntil { (activity.list().adapter?.itemCount ?: 0) > 2 }
        activity.list().row(2).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TaoCourseInfoActivity::class.java.name, intent.component!!.className)
        // The tapped cell's course id is passed to the course screen as the course_id extra.
        assertEquals("102", intent.getStringExtra("course_id"))
    }

    @Test
    fun aRefreshCardShowsAnotherBatchAndALoadMoreCardAppends() {
        val list = start().list()
        // The wait goes past 12 rows because the refresh card sits at position 11 and the first
        // item of its batch at 12.
        waitUntil { (list.adapter?.itemCount ?: 0) > 12 }
        assertEquals("猜你喜欢", list.title(11))
        val before = list.title(12)
        // Tapping the refresh card fetches another batch; the wait compares against the old title
        // at 12, and the card itself stays at 11.
        list.row(11).performClick()
        waitUntil { list.title(12) != before }
        assertEquals("猜你喜欢", list.title(11))

        // Load-more cards keep appending until the last row shows the final course.
        waitUntil { list.title(list.adapter!!.itemCount - 1) == "安全文化建设" }
        val courses = TestServer.server.list("courses").map { it.get("name").asString }
        // Taking one more than the number of courses means any extra cell after the last course
        // also fails the comparison.
        assertEquals(courses, list.after("全部课程", courses.size + 1))
    }

    @Test
    fun aTabShowsItsCoursesALoadCardFillsAndAnExternalUrlOpensOutside() {
        val activity = start()
        val list = activity.list()
        // The load card must first fill the latest-courses section; only then does tapping a tab
        // say something about the tab's own courses.
        waitUntil { list.after("最新课程", 4) == listOf("特种作业管理", "安全检查方法", "危险源辨识", "安全文化建设") }
        assertEquals(listOf("安全生产", "职业技能", "安全生产基础知识", "安全员岗位培训套餐"), list.after("分类课程", 4))
        list.tap("职业技能")
        // After the tab tap the category section shows that tab's courses, followed by the
        // all-courses header.
        waitUntil { list.after("分类课程", 5) == listOf("安全生产", "职业技能", "危险源辨识", "安全文化建设", "全部课程") }

        list.tap("服务协议")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        // An external link opens outside the app through ACTION_VIEW; only the prefix is checked,
        // so more query parameters may follow.
        assertTrue(outside.dataString!!.startsWith("${Network.getH5Url()}/h5/app/protocol.html?type=service"))
    }

    @Test
    fun aSecondHomeKeepsItsRefreshAndTabsWhenTheFirstCloses() {
        val first = start()
        val list = start().list()
        // Removing the first home's fragment shows that the second home's refresh and tabs still
        // work after another home is gone.
        first.supportFragmentManager.run { beginTransaction().remove(fragments[0]).commitNow() }
        waitUntil { (list.adapter?.itemCount ?: 0) > 12 }
        assertEquals("猜你喜欢", list.title(11))
        val before = list.title(12)
        list.row(11).performClick()
        waitUntil { list.title(12) != before }
        list.tap("职业技能")
        waitUntil { list.after("分类课程", 3) == listOf("安全生产", "职业技能", "危险源辨识") }
    }

    @Test
    fun theSearchEntryOpensGlobalSearch() {
        val activity = start()
        activity.findViewById<View>(R.id.home_search)!!.performClick()
        assertEquals(GlobalSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
