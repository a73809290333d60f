/*
 * Exercises MainActivity. The bottom radio buttons choose pager pages 2, 1 and 0, the home pop-up
 * ad opens its course and counts a click on the server, and WelcomeActivity.adClick is checked for
 * category, external and internal link targets. Two back presses exit the app. LOGIN_ACTION and
 * LOGOUT_ACTION broadcasts each add one config sync, and login also empties the home cache file. A
 * push payload stored before start is opened only once a user is signed in, and only on the first
 * start after that.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.Answered
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.TestServer
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.message.MessageListActivity
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.row
import com.ixdalio.rx.signInSeeded
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @get:Rule
    val answered = Answered()

    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun tabsSwitchPagesThePopUpAdOpensItsTargetsAndBackTwiceExits() {
        val server = TestServer.use()
        // Only the first ad has an id, and its clicks are counted; the others cover the category,
        // external and internal link targets.
        val ads = listOf(AdModel("1", "course", "101", "安全生产月专题培训", "home_popup"),
                AdModel("", "category", "11", "法律法规", "home_popup"),
                AdModel("", "external_url", "http://127.0.0.1/a", "外链", "home_popup"),
                AdModel("", "internal_url", "http://127.0.0.1/b", "内页", "home_popup"))
        // The ads are saved and parsed before MainActivity starts, so the pop-up has them when the
        // screen opens.
        com.ixdalio.adsmodule.PreferenceUtils(app).saveAds(ads)
        AdsUtil.parseAdsDatas()
        val main = start()
        val pager = main.findViewById<ViewPager2>(R.id.fragment_content_vp)!!
        main.findViewById<RadioButton>(R.id.mine_rb)!!.performClick()
        assertEquals(2, pager.currentItem)
        main.findViewById<RadioButton>(R.id.course_category)!!.performClick()
        assertEquals(1, pager.currentItem)
        main.findViewById<RadioButton>(R.id.home_rb)!!.performClick()
        assertEquals(0, pager.currentItem)

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ad_rl)!!.visibility)
        // Starts from the server's current count, taking a missing count as 0, and expects exactly
        // one more after the click.
        val clicks = server.adClicks["1"] ?: 0
        val popup = main.findViewById<RecyclerView>(R.id.home_ads)!!
        popup.row(0).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.ad_rl)!!.visibility)
        val course = shadowOf(main).nextStartedActivity
        assertEquals(TaoCourseInfoActivity::class.java.name, course.component!!.className)
        assertEquals("101", course.getStringExtra("course_id"))
        waitUntil { server.adClicks["1"] == clicks + 1 }
        // Category ads pass their target as CategoryId.
        WelcomeActivity.adClick(ads[1], main)
        assertEquals("11", shadowOf(main).nextStartedActivity.getStringExtra("CategoryId"))
        WelcomeActivity.adClick(ads[2], main)
        // login_name is appended with an empty value here; the external link goes into the intent
        // data and the internal one into the Url extra.
        assertEquals("http://127.0.0.1/a?login_name=", shadowOf(main).nextStartedActivity.dataString)
        WelcomeActivity.adClick(ads[3], main)
        assertEquals("http://127.0.0.1/b?login_name=", shadowOf(main).nextStartedActivity.getStringExtra("Url"))

        // Each press is a down event then an up event; the first press only shows the press-again
        // toast, and the second finishes the screen.
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        main.dispatchKeyEvent(down)
        main.dispatchKeyEvent(up)
        assertEquals("再按一次就退出啦", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(down)
        main.dispatchKeyEvent(up)
        assertTrue(main.isFinishing)
    }

    @Test
    fun loginAndLogoutBroadcastsResyncTheConfigAndLoginResetsTheHomeCache() {
        val server = TestServer.use()
        val user = signInSeeded()
        start()
        // Waits for the first sync and the stored token, so the count taken next is stable.
        waitUntil { server.app.syncs.size > 0 && PreferenceUtils(app).getToken() != null }
        val syncs = server.app.syncs.size
        "[]".saveToFile(app, TaoCourseHomeFragment.cacheFileName, Context.MODE_PRIVATE)
        server.profile.titles[user.get("id").asString] = "2"

        app.sendBroadcast(Intent("LOGIN_ACTION"))
        // The empty title saved at login leaves the user with none.
        waitUntil { server.app.syncs.size == syncs + 1 && !server.profile.titles.containsKey(user.get("id").asString) }
        assertEquals("", TaoCourseHomeFragment.cacheFileName.readFile(app))
        app.sendBroadcast(Intent("LOGOUT_ACTION"))
        waitUntil { server.app.syncs.size == syncs + 2 }
    }

    @Test
    fun aPushPayloadStoredAtStartIsOpenedOnceWhenLoggedInAndThePushIdsAreSynced() {
        val server = TestServer.use()
        // The payload is stored before anyone is signed in.
        RxApplication.setbDPushCustomContent("{\"type\":\"notice\",\"title\":\"通知公告\"}")
        start()
        // With no user signed in, nothing is opened.
        assertNull(shadowOf(app).nextStartedActivity)

        signInSeeded()
        val main = start()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(MessageListActivity::class.java.name, opened.component!!.className)
        assertEquals("notice", opened.getStringExtra("TYPE"))
        // A further start opens nothing, so the payload is used up after one opening.
        assertNull(shadowOf(start()).nextStartedActivity)

        // Some sync must carry the device's non-empty push channel id.
        waitUntil { server.app.syncs.any { it["push_channel_id"] == PushSetting().getChannelId(app) && it["push_channel_id"] != "" } }
    }
}
