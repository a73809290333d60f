/*
 * Drives three profile pickers under Robolectric against the test server: the title list, the
 * profession and interest tags, and the paged job-type list. Each test signs a user in, builds the
 * activity, waits for server answers to fill its views, clicks as a user would, then checks what
 * the server recorded. The waits make the asynchronous answers observable, so every assertion
 * follows a wait for the state it reads. The job-type test points Network.baseUrl at a dead port
 * to make a page fail, and calls TestServer.use() to point it back.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.GridView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.row
import com.ixdalio.rx.signIn
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
class ProfileChoiceTest {

    @get:Rule
    val answered = Answered()

    /**
     * Set fresh in setUp for each test; the assertions read what it recorded from the activities'
     * requests.
     */
    private lateinit var server: PlatformServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestServer.use()
    }

    @Test
    fun choosesTitle() {
        signIn("title1")
        // Seeds the course home's cache file with non-empty content, so the last assertion can
        // show that saving a title empties it.
        app.openFileOutput(TaoCourseHomeFragment.cacheFileName, Context.MODE_PRIVATE).use { it.write("[1]".toByteArray()) }
        val activity = Robolectric.buildActivity(UserTitleActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.user_title_list)!!
        // The list is filled by a server answer, so the test waits for all six titles before
        // touching a row.
        waitUntil { list.adapter!!.itemCount == 6 }
        val save = activity.findViewById<View>(R.id.user_title_save)!!
        // Save stays hidden until a title is chosen.
        assertEquals(View.GONE, save.visibility)
        list.row(3).performClick()
        // Waits for row 3's entry in titleShowList to turn checked before expecting the save
        // button.
        waitUntil { activity.titleShowList[3].checked }
        assertEquals(View.VISIBLE, save.visibility)
        save.performClick()
        // The test treats finishing as the sign that the save has been answered.
        waitUntil { activity.isFinishing }
        // Choosing the fourth row is stored on the server as title "2" under this user's key.
        assertEquals("2", server.profile.titles["u-title1"])
        assertEquals("", app.openFileInput(TaoCourseHomeFragment.cacheFileName).reader().readText())
    }

    @Test
    fun picksTags() {
        signIn("tags1")
        // The login name also reaches the activity through the "login_name" extra.
        val intent = Intent(app, TagsActivity::class.java).putExtra("login_name", "tags1")
        val activity = Robolectric.buildActivity(TagsActivity::class.java, intent).setup().get()
        val professions = activity.findViewById<GridView>(R.id.professions)!!
        val interests = activity.findViewById<GridView>(R.id.interests)!!
        // Both grids fill from server answers; the clicks need one profession and at least two
        // interests.
        waitUntil { professions.childCount > 0 && interests.childCount > 1 }
        professions.getChildAt(0).performClick()
        interests.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.confirm)!!.performClick()
        waitUntil { activity.isFinishing }
        // The first profession and the second interest are stored, in that order, under the login
        // name.
        assertEquals(listOf("教育", "保险"), server.profile.tags["tags1"])
        assertEquals("tags1", UserManager.getLoginName(app))
    }

    @Test
    fun choosesJobType() {
        signIn("job1")
        val controller = Robolectric.buildActivity(JobTypeActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.jobTypeRefreshRecyclerView)!!
        // The first page holds ten job types.
        waitUntil { list.adapter!!.itemCount == 10 }
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.jobTypeRefreshLayout)!!
        // A page that fails to load is asked for again by the next load-more.
        Network.baseUrl = "http://127.0.0.1:1/"
        // With nothing answering, the load-more fails; the wait is for its error toast and for the
        // layout to leave its loading state.
        refresh.autoLoadMore()
        waitUntil { ShadowToast.shownToastCount() == 1 && refresh.state == RefreshState.None }
        TestServer.use()
        refresh.autoLoadMore()
        // Thirteen in all: the retried second page brings the remaining three.
        waitUntil { list.adapter!!.itemCount == 13 && refresh.state == RefreshState.None }
        // Pulling to refresh starts again from the first page.
        refresh.autoRefresh()
        waitUntil { list.adapter!!.itemCount == 10 && refresh.state == RefreshState.None }
        refresh.autoLoadMore()
        waitUntil { list.adapter!!.itemCount == 13 }
        // Row 12 is the last; it must be laid out before row() can return it.
        list.scrollToPosition(12)
        list.row(12).findViewById<AppCompatButton>(R.id.jobTypeButton)!!.performClick()
        val shadow = shadowOf(activity)
        // The button hands the row's id back as the activity result rather than starting another
        // screen.
        assertEquals(JobTypeActivity.JOB_TYPE_CODE, shadow.resultCode)
        val id = shadow.resultIntent.getStringExtra(JobTypeActivity.JOB_TYPE)
        assertEquals("j13", id)
        // The profile screen sends the chosen id as ApiUser.updateJobType.
        var user: UserModel.UserInfoModel? = null
        // Only onSuccess sets user, so a failure here shows up as the wait below never ending.
        ApiUser.updateJobType("job1", id, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) { user = model }
            override fun onFailure(status: Int, message: String) {}
            override fun onError(message: String) {}
        })
        waitUntil { user != null }
        assertEquals("j13", server.profile.jobTypes["job1"])
        // The answer carries the job type's display name for id j13.
        assertEquals("其他", user!!.jobTypeStr)
    }
}
