/*
 * Runs the splash screen: it refreshes the app config and the ad list, then opens MainActivity, or
 * the protocol dialog first. Each onResume calls initSyncConfig with fromWelcome set. A token
 * still inside its lifetime posts a navigation message after one second; otherwise syncConfig asks
 * the server, and every outcome except a chosen update posts the message at once. The static
 * mHandler links the companion functions to the live page, so onCreate must assign it before
 * onResume runs. The companion also throttles ad fetching and routes ad taps by type.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.dialog.ProtocolClickListener
import com.ixdalio.rx.dialog.ProtocolDialog
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.ad.ApiAd
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.LatestVersion
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PkgTool
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UpdateUtils
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

import java.util.Date

class WelcomeActivity : AppCompatActivity() {
    private lateinit var context: Context
    /**
     * Set in onPause and cleared in onResume; the handler and the dialog callback check it so
     * MainActivity is never started while this page is in the background.
     */
    var isBackground = false
    /**
     * Kept so the handler can tell a dialog is already up and not stack a second one on a repeated
     * message.
     */
    private var protocolDialog: ProtocolDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        context = this;

        // Static handler that ends the welcome page. If the protocol is accepted and the stored
        // lastVersion equals 1003 (the version sent to syncConfig), it opens MainActivity.
        // Otherwise it shows the protocol dialog first. It does so once: a message that comes
        // after the page has moved on, or while the dialog is up, is dropped.
        mHandler = Handler(Handler.Callback {
            if (isFinishing || protocolDialog?.isShowing == true) return@Callback true
            if (PreferenceUtils(this).protocol &&
                1003 == PreferenceUtils(this).lastVersion
            ) {
                if (!isBackground) {
                    startActivity(Intent(context, MainActivity::class.java))
                    finish()
                }
            } else {
                // Accepting the protocol goes straight to MainActivity; the stored lastVersion is
                // not checked again on this path.
                protocolDialog = ProtocolDialog(this, object : ProtocolClickListener {
                    override fun protocolClick() {
                        if (!isBackground) {
                            startActivity(Intent(context, MainActivity::class.java))
                            finish()
                        }
                    }

                }).apply { showDialog() }
            }

            true
        })
        // Parses the saved ads first, then asks the network; getAdByNet may skip the request if
        // one ran in the last minute.
        AdsUtil.parseAdsDatas()
        getAdByNet(context)
    }

    override fun onPause() {
        super.onPause()
        isBackground = true
        // A navigation message still queued is dropped; the next onResume schedules it again.
        mHandler?.removeCallbacksAndMessages(null)

        MobclickAgent.onPageEnd("欢迎页")
        RXAnalyties.onPuase(this, "欢迎页")
    }

    override fun onResume() {
        super.onResume()
        isBackground = false

        // Runs on every resume, so coming back from the background schedules navigation again
        // after onPause cleared the queue.
        initSyncConfig(this, true)

        MobclickAgent.onPageStart("欢迎页")
        RXAnalyties.onResume(this, "欢迎页")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static handler's callback holds this page, so it goes with it.
        mHandler = null
    }

    companion object {
        private const val TAG = "WelcomeActivity"
        var mHandler: Handler? = null
        /**
         * Wall-clock millis of the last ad request, shared by every caller in the process; 0 lets
         * the first call through.
         */
        private var adTimestamp: Long = 0

        /**
         * 判断是否需要重新同步配置
         */
        fun initSyncConfig(context: Context, fromWelcome: Boolean = false) {
            // Both times are turned into whole seconds before comparing with expires; for example,
            // savetime 1 000 000 ms is 1000 s, now is 1500 s, so 500 elapsed against expires 600
            // means no sync.
            val token = PreferenceUtils(context).getToken()
            //如果没超过有效时间，直接返回
            if (token != null && ((Date().time / 1000) - (token!!.savetime / 1000) < token!!.expires)) {
                if (fromWelcome) {
                    // The one-second delay keeps the splash visible; the !! needs onCreate to have
                    // set mHandler before this runs with fromWelcome.
                    mHandler!!.sendEmptyMessageDelayed(0, 1000)
                }
                return
            }
            //否则重新同步配置
            syncConfig(context, fromWelcome)
        }

        /**
         * 更新app配置
         */
        private fun syncConfig(context: Context, fromWelcome: Boolean = false) {
            val channelCode =
                PkgTool.getMetaValue(context, "UMENG_CHANNEL")
            val channelId = PushSetting().getChannelId(context)
            val userId = PushSetting().getUserId(context)
            // The 1003 sent here is the same value the handler compares with lastVersion and the
            // value passed to showUpdate.
            ApiApp.syncConfig(context,
                UserManager.getLoginName(context),
                1003,
                channelCode,
                channelId,
                userId,
                object : Network.OnResponseModel2Listener<Token, LatestVersion> {
                    override fun onSuccess(token: Token, latestVersion: LatestVersion) {

                        UpdateUtils.getInstance()
                            .showUpdate(context, false, object : UpdateUtils.CheckUpdateListener {
                                override fun hasUpdate(isUpdate: Boolean) {
                                    //点击更新，只有选择直接进入时才跳转
                                    if (!isUpdate && fromWelcome) {
                                        // When isUpdate is true no message is sent, so the welcome
                                        // page stays while the update runs.
                                        mHandler?.sendEmptyMessage(0)
                                    }
                                }

                                override fun cancelUpdate() {
                                    //提示更新，点击取消

                                    if (fromWelcome) {
                                        mHandler?.sendEmptyMessage(0)
                                    }

                                }
                            }, 1003, latestVersion, token)
                    }

                    // A server failure still moves the welcome page on, so startup never waits on
                    // a broken sync.
                    override fun onFailure(status: Int, message: String) {
                        Log.d("WelcomeActivity", "onFailure: $status $message")

                        if (fromWelcome) {
                            mHandler?.sendEmptyMessage(0)
                        }
                    }

                    // Same as onFailure: an error only logs and lets the page continue.
                    override fun onError(message: String) {
                        Log.d("WelcomeActivity", "onError: $message")

                        if (fromWelcome) {
                            mHandler?.sendEmptyMessage(0)
                        }
                    }

                })
        }

        /**
         * Fetches ads at most once a minute; calls at 0 s and 30 s send one request, a call at 61
         * s sends another. The timestamp is set before the request, so a failed fetch also blocks
         * retries for that minute. Success stores the list through the ads module's preferences;
         * failure shows the server message.
         */
        fun getAdByNet(context: Context) {
            //避免频繁调用
            if (System.currentTimeMillis() - adTimestamp < 60 * 1000)
                return
            adTimestamp = System.currentTimeMillis()
            val utils = com.ixdalio.adsmodule.PreferenceUtils(context)
            ApiAd.getAds({ adList ->
                utils.saveAds(adList)
            }, { _, message ->
                ToastUtils.showToast(context, message)
            })
        }

        /**
         * Opens the screen that fits the ad's type, then reports the click when the ad has an id.
         * A blank type returns before counting; an unmatched type opens nothing but is still
         * counted.
         */
        fun adClick(adEntity: AdModel, context: Context) {

            if (adEntity.type.isBlank()) {
                return
            }
            when (adEntity.type) {
                "course", "course_package" -> {
                    // Course and course-package ads both open the same course screen, with
                    // businessData as the course id and the ad location tagged into "from".
                    context.startActivity(
                        Intent(context, TaoCourseInfoActivity::class.java)
                            .putExtra("course_id", adEntity.businessData).putExtra(
                                "title",
                                adEntity.title
                            ).putExtra("from", "recommend|" + adEntity.location)
                    )
                }
                "category" -> {
                    val intent = Intent()
                    intent.setClass(
                        context,
                        CourseListActivity::class.java
                    )
                    intent.putExtra("CategoryId", adEntity.businessData)
                    intent.putExtra(
                        "CategoryName",
                        adEntity.title
                    )
                    intent.putExtra("from", "recommend|" + adEntity.location)
                    context.startActivity(intent)
                }

                "external_url" -> {
                    // The login name is appended as a query parameter; any exception, such as no
                    // app for the view intent, ends in a toast instead of a crash.
                    try {
                        var uri = Uri.parse(adEntity.businessData)
                        val builder = uri.buildUpon()
                        builder.appendQueryParameter(
                            "login_name",
                            UserManager.getLoginName(context)
                        )
                        uri = builder.build()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        ToastUtils.showToast(context, "地址异常")
                    }
                }

                //内嵌H5
                "internal_url" -> {
                    // Unlike external_url, this branch has no try, and the page opens inside
                    // WebActivity.
                    var uri = Uri.parse(adEntity.businessData)
                    val builder = uri.buildUpon()
                    builder.appendQueryParameter("login_name", UserManager.getLoginName(context))
                    uri = builder.build()
                    context.startActivity(
                        Intent(context, WebActivity::class.java)
                            .putExtra("Url", uri.toString())
                    )
                }
            }


            if (!TextUtils.isEmpty(adEntity.id)) {
                ApiAd.count(adEntity.id)
            }
        }
    }
}
