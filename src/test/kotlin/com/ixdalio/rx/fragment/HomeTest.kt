package com.ixdalio.rx.fragment

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.activity.GlobalSearchActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.row
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
        TestServer.use()
    }

    private fun start(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TaoCourseHomeFragment.newInstance()).commitNow()
        return activity
    }

    private fun AppCompatActivity.list() = findViewById<RecyclerView>(R.id.home_list)!!

    /** The title of the row at position, scrolled into view. */
    private fun RecyclerView.title(position: Int): String {
        scrollToPosition(position)
        return row(position).findViewById<TextView>(R.id.title)!!.text.toString()
    }

    @Test
    fun theCardsComeFromTheServerAndFromTheCacheWhenItIsUnreachable() {
        val list = start().list()
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("推荐课程", list.title(0))
        assertEquals("安全生产基础知识", list.title(1))
        assertTrue(TaoCourseHomeFragment.cacheFileName.readFile(RuntimeEnvironment.getApplication()).contains("安全生产基础知识"))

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
        assertEquals("102", intent.getStringExtra("course_id"))
    }

    @Test
    fun aRefreshCardShowsAnotherBatchAndALoadMoreCardAppends() {
        val list = start().list()
        waitUntil { (list.adapter?.itemCount ?: 0) > 11 }
        assertEquals("猜你喜欢", list.title(10))
        val before = list.title(11)
        list.row(10).performClick()
        waitUntil { list.title(11) != before }
        assertEquals("猜你喜欢", list.title(10))

        waitUntil { list.title(list.adapter!!.itemCount - 1) == "安全文化建设" }
    }

    @Test
    fun theSearchEntryOpensGlobalSearch() {
        val activity = start()
        activity.findViewById<View>(R.id.home_search)!!.performClick()
        assertEquals(GlobalSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
