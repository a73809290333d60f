/*
 * Hosts the home screen: a three-page ViewPager2 driven by three checkable buttons, with a popup
 * ad overlay shown over it when the home popup ad list is not empty. onCreate sets the layout and
 * calls initData. initData registers SyncConfigChangeReceiver for login, logout and push
 * broadcasts and reports the current login to analytics. It also dispatches any pending push
 * content and starts push, then links buttons and pages and shows the ads. onDestroy unregisters
 * the receiver, guarded by isReg. onResume and the back paths run the learning-progress check, and
 * leaving through the back key takes two presses within three seconds.
 */
package com.ixdalio.rx.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.planmodulekotlin.utils.ProgressUtil
import com.ixdalio.qx.R
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.adapter.AdAdapter
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.fragment.CourseCategoryFragment
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.message.MessageDispatcher
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.push.Push
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.scan.ScanManager
import com.ixdalio.rx.utils.DisplayUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.leaf.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_main.*

/**
 * 主页
 */
class MainActivity : AppCompatActivity() {

    // Read from AdsUtil.homePopupAd in initData; showAds uses it only to decide whether the
    // overlay appears, then fills the adapter by reading AdsUtil.homePopupAd again.
    private var adEntities: List<AdModel>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBarUtil.setDarkMode(this)
        WelcomeActivity.initSyncConfig(this, false)
        initData()
    }

    private var syncConfigChangeRecevier: SyncConfigChangeReceiver? = null
    // Set true just before registering, so onDestroy unregisters the receiver at most once.
    private var isReg: Boolean = false

    private fun initData() {
        isReg = true
        syncConfigChangeRecevier = SyncConfigChangeReceiver()
        val intentFilter = IntentFilter().apply {
            addAction(SyncConfigChangeReceiver.LOGIN_ACTION)
            addAction(SyncConfigChangeReceiver.LOGOUT_ACTION)
            addAction(SyncConfigChangeReceiver.PUSH_ACTION)
        }
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts away from this receiver, so only this
        // app's own login, logout and push intents reach it.
        ContextCompat.registerReceiver(this, syncConfigChangeRecevier, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        //统计用户登录
        if (TextUtils.isEmpty(UserManager.getLoginName(this))) {
            // With no login name, analytics is told about an empty login.
            RXAnalyties.onLogIn(this, "")
        } else {
            //不为空 且处于主页 处理消息
            val customStr = RxApplication.getbDPushCustomContent()
            // Push content held on the application is dispatched only when a user is logged in,
            // then cleared so the same message is not handled twice.
            if (!TextUtils.isEmpty(customStr)) {
                MessageDispatcher.notificationMessage(this, customStr)
                //清空自定义消息
                RxApplication.setbDPushCustomContent("")
            }
            RXAnalyties.onLogIn(this, UserManager.getLoginName(this))
        }
        //初始化消息推送
        Push.initPush(this)

        adEntities = AdsUtil.homePopupAd
        //监听切换页面，界面点击状态更新
        home_rb.setOnCheckedChangeListener { compoundButton, select ->
            if (select) {
                // Button positions 0, 1 and 2 match the order of pageList; the page switches
                // without the scroll animation.
                fragment_content_vp.setCurrentItem(0, false)
            }
        }

        course_category.setOnCheckedChangeListener { compoundButton, select ->
            if (select) {
                fragment_content_vp.setCurrentItem(1, false)
            }
        }
        mine_rb.setOnCheckedChangeListener { compoundButton, select ->
            if (select) {
                fragment_content_vp.setCurrentItem(2, false)
            }
        }

        fragment_content_vp.adapter = FragmentPagerAdapter()
        // With only three pages, a limit of three keeps every page alive while the others are
        // shown.
        fragment_content_vp.offscreenPageLimit = 3
        // Swiping is off, so pages change only through the three buttons.
        fragment_content_vp.isUserInputEnabled = false
        fragment_content_vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                when (position) {
                    // Checks the button for the selected page, keeping the buttons in step even
                    // when the page changes from code.
                    0 -> home_rb.isChecked = true
                    1 -> course_category.isChecked = true
                    2 -> mine_rb.isChecked = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
        showAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Any exception from unregistering is printed and not rethrown, so destruction carries
            // on.
            syncConfigChangeRecevier?.let {
                if (isReg) {
                    unregisterReceiver(it)
                    isReg = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showAds() {
        val allAds = mutableListOf<AdModel>()
        // An empty list hides the overlay and leaves the pager fully visible.
        if (adEntities!!.isNotEmpty()) {
            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            home_ads.layoutManager = linearLayoutManager

            allAds.clear()
            allAds.addAll(AdsUtil.homePopupAd)

            val mAdsAdapter = AdAdapter(this, allAds)
            home_ads.adapter = mAdsAdapter
            ad_rl.visibility = View.VISIBLE

            // The overlay width is the screen minus 60dp, with a 3:4 height. For example, a 1080px
            // screen at density 3 gives 1080 − 180 = 900, so the height is 900 / 3 * 4 = 1200.
            // Integer division truncates first, so a width of 1000 gives 333 * 4 = 1332.
            val width = DisplayUtil.getScreenWidth(this) - DisplayUtil.dip2px(this, 60f)
            val params = home_ads.layoutParams as RelativeLayout.LayoutParams
            params.width = width
            // 3:4
            params.height = width / 3 * 4
            home_ads.layoutParams = params

            mAdsAdapter.setOnItemClickListener(object : AdAdapter.OnItemClickListener {
                override fun onItemClick(view: View, adModel: AdModel) {
                    //adClick
                    WelcomeActivity.adClick(adModel, this@MainActivity)
                    // Opening an ad or tapping close both only hide the overlay; the list and
                    // adapter stay in place.
                    ad_rl.visibility = View.GONE
                }
            })
            close_ads.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ad_rl.visibility = View.GONE
                }
            })
            ad_rl.visibility = View.VISIBLE
            // 拦截广告遮罩层上的点击
            ad_rl.setOnClickListener { }
        } else {
            ad_rl.visibility = View.GONE
        }
        // Requested on every call, whether or not the overlay was shown.
        WelcomeActivity.getAdByNet(this)
    }


    // For all three actions it deletes the saved token and reruns initSyncConfig. Login also
    // reports the new login name, empties the home page cache file and saves an empty user title,
    // ignoring the result. Logout reports an empty login, and push does nothing further.
    class SyncConfigChangeReceiver : BroadcastReceiver() {
        companion object {
            const val LOGIN_ACTION = "LOGIN_ACTION"
            const val LOGOUT_ACTION = "LOGOUT_ACTION"
            const val PUSH_ACTION = "PUSH_ACTION"
        }

        override fun onReceive(context: Context, intent: Intent) {
            Log.i("Home", "[SyncConfigChangeReceiver]")
            PreferenceUtils(context).delToken()
            WelcomeActivity.initSyncConfig(context, false)
            if (LOGIN_ACTION == intent.action) {
                RXAnalyties.onLogIn(context, UserManager.getLoginName(context))
                "".saveToFile(context, TaoCourseHomeFragment.cacheFileName, AppCompatActivity.MODE_PRIVATE)
                ApiUser.saveUserTitle(context, UserManager.getUserId(context), "", object : Network.OnResponseBaseListener {
                    override fun onSuccess() {
                    }

                    override fun onFailure(code: Int, msg: String) {
                    }
                })
            } else if (LOGOUT_ACTION == intent.action) {
                RXAnalyties.onLogIn(context, "")
            }
        }
    }

    // Starts at 0, so the first back press always falls outside the three-second window and shows
    // the toast.
    private var exitTime: Long = 0

    override fun onResume() {
        super.onResume()
        checkProgress()
        Download.reset()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // For example, a first press at time t stores t and is consumed. A second press at t +
            // 2500 passes to the default handling, while one at t + 3500 restarts the window.
            if (System.currentTimeMillis() - exitTime <= 3000) {
                super.onKeyDown(keyCode, event)
            } else {
                exitTime = System.currentTimeMillis()
                ToastUtils.showToast(this, "再按一次就退出啦")
                return true
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        checkProgress()
        // The task is sent to the background before the default back handling runs, after progress
        // has been checked.
        moveTaskToBack(false)
        super.onBackPressed()
    }

    /**
     * 检查学习进度
     */
    private fun checkProgress() {
        if (!TextUtils.isEmpty(UserManager.getLoginName(this))) {
            ProgressUtil.checkProgress(this, UserManager.getLoginName(this))
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded to ScanManager so a scan waiting on a camera or storage
        // grant can continue.
        ScanManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private inner class FragmentPagerAdapter : FragmentStateAdapter(this@MainActivity) {
        /**
         * Each page's fragment is built once with the adapter, and createFragment hands back these
         * same instances; any position outside 0 until 3 gets an empty Fragment.
         */
        private val pageList: ArrayList<Fragment> = arrayListOf(
                TaoCourseHomeFragment.newInstance(),
                CourseCategoryFragment.newInstance(),
                UserFragment()
        )

        override fun createFragment(position: Int): Fragment {
            val count = getItemCount()
            return if (position in 0 until count) {
                pageList[position]
            } else {
                Fragment()
            }
        }

        override fun getItemCount(): Int {
            return pageList.size
        }

    }

}
