/*
 * Exercises the course catalogue screens against the test server in an 800dp-tall configuration.
 * These are CourseCategoryFragment hosted in a plain AppCompatActivity, the course list and course
 * info screens it leads to, and course search. Cases sign in with signIn, click rows, and poll
 * with waitUntil until the asynchronous loads have changed the adapters. scrollToEnd stands in for
 * a fling, so paged lists fetch their next page. In both paged lists, 11 items mark the first page
 * and 13 mark the first two pages together.
 */
package com.ixdalio.rx.activity

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.fragment.CourseCategoryFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.row
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class CatalogTest {

    @get:Rule
    val answered = Answered()

    @Before
    fun setUp() {
        // Runs before each case; the returned server is not kept, and one case calls use again
        // partway through.
        TestServer.use()
    }

    /**
     * Each row's view is cast to TextView, so this only suits lists whose row views are text
     * views.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { (list.row(it) as TextView).text.toString() }

    /** Scrolls a paged list to its end, as the user's fling would. */
    private fun scrollToEnd(list: ListView) {
        // Selecting the second to last item brings the end into view; the wait then confirms that
        // the last item is visible.
        list.setSelection(list.adapter.count - 2)
        waitUntil { list.lastVisiblePosition == list.adapter.count - 1 }
        // Paging is driven by the list's scroll listener, so an idle scroll state is reported to
        // it by hand once the end is visible.
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    @Test
    fun categoriesOpenTheirCourseListsAndTheTrainingOneOnlyForTrainees() {
        // internal = false signs in an account that the training category later refuses as not a
        // training account.
        signIn("cat1", internal = false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Pointing the network at port 1 on the local host makes the first load fail, so the retry
        // tip appears.
        Network.baseUrl = "http://127.0.0.1:1/"
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, CourseCategoryFragment.newInstance()).commitNow()
        val retry = host.findViewById<TextView>(R.id.no_data_tips)!!
        waitUntil { retry.visibility == View.VISIBLE }
        assertEquals(true, retry.text.endsWith("\n点击重试"))
        // The test server is taken into use again before retry is clicked, and the retried load
        // then fills both lists.
        TestServer.use()
        retry.performClick()
        val main = host.findViewById<RecyclerView>(R.id.course_category_list)!!
        val sub = host.findViewById<RecyclerView>(R.id.course_category_sub_list)!!
        // Four main categories arrive, and the sub list shows the first category's two entries
        // without a click.
        waitUntil { main.adapter!!.itemCount == 4 }
        assertEquals(listOf("法律法规", "消防安全"), names(sub))
        main.row(1).performClick()
        waitUntil { names(sub) == listOf("电工作业", "焊接作业") }

        main.row(2).performClick()
        waitUntil { names(sub) == listOf("培训") }
        sub.row(0).performClick()
        assertEquals("您的账号为非培训账号.", ShadowToast.getTextOfLatestToast())
        // Signing the same login in again with the default internal value makes the training entry
        // open PlanListActivity instead of refusing.
        signIn("cat1")
        sub.row(0).performClick()
        assertEquals(PlanListActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        main.row(0).performClick()
        waitUntil { names(sub) == listOf("法律法规", "消防安全") }
        sub.row(0).performClick()
        val intent = shadowOf(host).nextStartedActivity
        // The first category's first sub entry passes "11" as CategoryId.
        assertEquals("11", intent.getStringExtra("CategoryId"))
        // The started intent is fed into a new CourseListActivity, following the navigation by
        // hand.
        val courses = Robolectric.buildActivity(CourseListActivity::class.java, intent).setup().get()
        assertEquals("法律法规", courses.findViewById<TextView>(R.id.common_title_tv)!!.text.toString())
        val list = courses.findViewById<ListView>(R.id.search_course_lv)!!
        waitUntil { list.adapter.count == 11 }
        scrollToEnd(list)
        waitUntil { list.adapter.count == 13 }
        // Clicking position 0 opens course info, and the course it loads has id 101.
        list.performItemClick(null, 0, 0)
        val info = Robolectric.buildActivity(TaoCourseInfoActivity::class.java, shadowOf(courses).nextStartedActivity).setup().get()
        waitUntil { info.course != null }
        assertEquals("101", info.course!!.id)
    }

    @Test
    fun leavingTheCategoriesBeforeTheyArriveAndComingBackShowsThem() {
        signIn("cat3")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val left = CourseCategoryFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, left).commitNow()
        // The first fragment is removed before its load can arrive; its replacement must still
        // show all four categories.
        host.supportFragmentManager.beginTransaction().remove(left).commitNow()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, CourseCategoryFragment.newInstance()).commitNow()
        val main = host.findViewById<RecyclerView>(R.id.course_category_list)!!
        waitUntil { main.adapter!!.itemCount == 4 }
        // The left screen's answer, should it come later, is let through too: the Answered rule
        // handles it before the case ends.
    }

    @Test
    fun searchPagesThroughMatchesAndShowsTheEmptyView() {
        signIn("cat2")
        val search = Robolectric.buildActivity(CourseSearchActivity::class.java).setup().get()
        val word = search.findViewById<EditText>(R.id.global_search_et)!!
        val list = search.findViewById<ListView>(R.id.search_course_lv)!!
        word.setText("安全")
        // The search editor action submits the word as the keyboard's search key would.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.adapter.count == 11 }
        scrollToEnd(list)
        waitUntil { list.adapter.count == 13 }

        word.setText("不存在的课程")
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A word with no matches shows the empty view, and no toast is raised for it.
        waitUntil { search.findViewById<View>(R.id.no_data_layout)!!.visibility == View.VISIBLE }
        assertNull(ShadowToast.getLatestToast())
    }
}
