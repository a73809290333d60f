/*
 * Covers global search, the search words it keeps, and the paged lists of owned and favoured
 * courses, each driven through its activity against the test server. search() opens a new
 * GlobalSearchActivity, types a word and fires the keyboard's search action; rows() waits for the
 * adapter count and first layout, then returns the rows on screen; opened() reads the course
 * screen the last click started. The paging tests call stopTwiceAtTheEnd to fire the end-of-list
 * check twice before the next page arrives, then awaitAnswers so late answers land before the
 * final count.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.awaitAnswers
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.home.SearchEntity
import com.ixdalio.rx.signIn
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import server.PlatformServer

/**
 * The h800dp qualifier gives a tall screen, so more rows are laid out at once; rows() can only
 * return laid-out ones.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class SearchTest {

    @get:Rule
    val answered = Answered()

    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = TestServer.use()
    }

    /** The laid-out rows of lv once it holds count items (the footer not counted). */
    private fun rows(lv: ListView, count: Int): List<View> {
        // Both conditions matter: the adapter can hold the items before the list has laid out any
        // child.
        waitUntil { lv.count - lv.footerViewsCount == count && lv.childCount > 0 }
        // If 15 items are loaded but only 12 rows are on screen, 12 views come back, hence minOf.
        return (0 until minOf(count, lv.childCount)).map { lv.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()

    /** The course the activity opened last, and its title. */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.run {
        // nextStartedActivity takes the intent off Robolectric's list, so each start is read once;
        // this fails unless the course info screen was started.
        assertEquals(TaoCourseInfoActivity::class.java.name, component!!.className)
        getStringExtra("course_id") to getStringExtra("title")
    }

    private fun start() = Robolectric.buildActivity(GlobalSearchActivity::class.java).setup().get()

    private fun list(activity: Activity) = activity.findViewById<ListView>(R.id.global_search_phlv)!!

    /**
     * Each call builds a new activity, leaving earlier screens untouched.
     */
    private fun search(word: String) = start().also {
        val et = it.findViewById<EditText>(R.id.global_search_et)!!
        et.setText(word)
        // Searches the way the keyboard's search key would.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * The suppression covers the deprecated onBackPressed calls.
     */
    @Suppress("DEPRECATION")
    @Test
    fun aSearchShowsTheCoursesWithTheWordInRedAndKeepsItsWords() {
        signIn("sr1")
        val first = search("消防")
        val results = list(first)
        // Exactly one course matches this word, shown under the course section header.
        val row = rows(results, 1)[0]
        assertEquals("课程", text(row, R.id.item_header_title_tv))
        val title = row.findViewById<TextView>(R.id.search_item_title_tv)!!.text as Spanned
        // single() fails unless exactly one coloured span marks the match.
        val red = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        assertEquals("消防", title.substring(title.getSpanStart(red), title.getSpanEnd(red)))
        assertEquals(Color.RED, red.foregroundColor)
        // Clicking the result opens course 102 with its title.
        results.performItemClick(row, 0, 0)
        assertEquals("102" to "消防器材的使用", opened(first))
        // Cancel closes the screen; the word stays stored, as the history below shows.
        first.findViewById<View>(R.id.global_search_cancel_tv)!!.performClick()

        // Counted from the server's own course data, so the wait holds however many names contain
        // the word.
        val safety = server.list("courses").count { "安全" in it.get("name").asString }
        val second = search("安全")
        // Only the first row of a section shows the header; the second row's header block is
        // hidden.
        assertEquals(View.GONE, rows(list(second), safety)[1].findViewById<View>(R.id.item_header_title_ll)!!.visibility)
        second.onBackPressed()

        // A new screen with nothing typed lists the stored words, newest first, under the history
        // header.
        val history = start()
        val lv = list(history)
        val words = rows(lv, 2)
        assertEquals(listOf("安全", "消防"), words.map { text(it, R.id.search_item_title_tv) })
        assertEquals("搜索历史", text(words[0], R.id.item_header_title_tv))
        // A stored word searches again
        lv.performItemClick(words[1], 1, 1)
        // The older word's results replace the history: one row, course 102.
        waitUntil { lv.count == 1 && (lv.getItemAtPosition(0) as SearchEntity).id == "102" }
        history.onBackPressed()

        val cleared = start()
        // Searching that word again moved it back to the front.
        val newest = rows(list(cleared), 2)
        assertEquals("消防", text(newest[0], R.id.search_item_title_tv))
        // The header's delete empties the whole history at once.
        newest[0].findViewById<View>(R.id.item_header_title_delete_tv)!!.performClick()
        assertEquals(0, list(cleared).count)
        cleared.onBackPressed()
        // A fresh screen still shows nothing, so the clearing was stored and not just shown.
        assertEquals(0, list(start()).count)
    }

    @Test
    fun aStoredWordWhoseSearchFailsLeavesAnEmptyList() {
        signIn("sr4")
        search("消防").onBackPressed()
        // Nothing listens on port 1 of the local host, so the stored word's search fails.
        Network.baseUrl = "http://127.0.0.1:1/"
        val lv = list(start())
        lv.performItemClick(rows(lv, 1)[0], 0, 0)
        waitUntil { ShadowToast.getLatestToast() != null }
        awaitAnswers()
        // After the failure the list shows no rows, not even the history.
        assertEquals(0, lv.childCount)
    }

    @Test
    fun myCoursesListWhatTheUserOwnsTenAPage() {
        signIn("sr2")
        (101..115).forEach { server.courses.bought.add("sr2/$it") }
        val activity = Robolectric.buildActivity(MyCourseActivity::class.java).setup().get()
        assertEquals("我的课程", activity.findViewById<TextView>(R.id.common_title_tv)!!.text.toString())
        val lv = activity.findViewById<ListView>(R.id.my_course_lv)!!
        assertEquals("安全生产基础知识", text(rows(lv, 10)[0], R.id.my_course_name_tv))

        stopTwiceAtTheEnd(lv)
        // Fifteen, not twenty: the second stop at the end did not add the second page twice.
        waitUntil { lv.count - lv.footerViewsCount == 15 }
        // Scrolls to the end again so position 14 gets laid out.
        lv.scrollListBy(10_000)
        waitUntil { lv.lastVisiblePosition >= 14 }
        // getChildAt counts from the first visible row: with firstVisiblePosition 3, position 14
        // is child 11.
        lv.performItemClick(lv.getChildAt(14 - lv.firstVisiblePosition), 14, 14)
        assertEquals("115" to "安全文化建设", opened(activity))
        awaitAnswers()
        // Still fifteen once every late answer is in.
        assertEquals(15, lv.count - lv.footerViewsCount)
    }

    /** Stops the scroll at the list's end twice, the second time before the next page has come. */
    private fun stopTwiceAtTheEnd(lv: ListView) {
        lv.scrollListBy(10_000)
        waitUntil { lv.lastVisiblePosition == lv.count - 1 }
        // The list's scroll listener is held in a private AbsListView field, read by reflection so
        // idle events can be sent to it directly.
        val listener = ReflectionHelpers.getField<AbsListView.OnScrollListener>(lv, "mOnScrollListener")
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        // Sent back to back, the second idle arrives while the first page request is still
        // unanswered.
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    @Test
    fun myFavouritesListTheCoursesTheUserKeeps() {
        signIn("sr3")
        var added = 0
        for (id in listOf("102", "114")) {
            // Favours go through the API; only successes are counted, so the wait passes only once
            // both have succeeded.
            ApiApp.addFavor("sr3", id, "course", object : Network.OnResponseBaseListener {
                override fun onSuccess() {
                    added++
                }

                override fun onFailure(status: Int, message: String) {}
            })
        }
        waitUntil { added == 2 }
        val activity = Robolectric.buildActivity(MyFavorActivity::class.java).setup().get()
        assertEquals("我的收藏", activity.findViewById<TextView>(R.id.common_title_tv)!!.text.toString())
        val lv = activity.findViewById<ListView>(R.id.my_favor_lv)!!
        val rows = rows(lv, 2)
        // Listed in the order they were added.
        assertEquals(listOf("消防器材的使用", "危险源辨识"), rows.map { text(it, R.id.my_course_name_tv) })
        lv.performItemClick(rows[1], 1, 1)
        assertEquals("114" to "危险源辨识", opened(activity))
    }

    @Test
    fun manyFavouritesComeTenAPageEachPageOnce() {
        signIn("sr5")
        var added = 0
        // Fifteen favours, split into pages like the owned courses.
        for (id in 101..115) {
            ApiApp.addFavor("sr5", id.toString(), "course", object : Network.OnResponseBaseListener {
                override fun onSuccess() {
                    added++
                }

                override fun onFailure(status: Int, message: String) {}
            })
        }
        waitUntil { added == 15 }
        val lv = Robolectric.buildActivity(MyFavorActivity::class.java).setup().get().findViewById<ListView>(R.id.my_favor_lv)!!
        rows(lv, 10)
        stopTwiceAtTheEnd(lv)
        waitUntil { lv.count - lv.footerViewsCount == 15 }
        lv.scrollListBy(10_000)
        waitUntil { lv.lastVisiblePosition >= 14 }
        // The last row carries the same title that course 115 shows in the owned list.
        assertEquals("安全文化建设", text(lv.getChildAt(14 - lv.firstVisiblePosition), R.id.my_course_name_tv))
        awaitAnswers()
        assertEquals(15, lv.count - lv.footerViewsCount)
    }
}
