/*
 * Collects profession and interest tags for the account named by the login_name extra and sends
 * them to the server. initData builds two fixed label lists, wraps each in a TagsAdapter, attaches
 * the adapters to their views and then wires the confirm and close buttons. On confirm, the tags
 * property joins the selections of both adapters, and requestChange sends them; on success it
 * stores the returned user and closes. Page start and end are reported to two analytics libraries
 * in onResume and onPause.
 */
package com.ixdalio.rx.activity

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.TagsAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_tags.*

class TagsActivity : BaseActivity() {

    private var professionsAdapter: TagsAdapter? = null
    private var interestsAdapter: TagsAdapter? = null

    // Rebuilt on each read from both adapters' select_tags, professions first, with a null adapter
    // treated as empty. The last character is dropped only when the joined string is longer than
    // one: pieces "A," and "B," join to "A,B," and give "A,B", while a single character or an
    // empty string is returned unchanged.
    private val tags: String
        get() {
            val sb = StringBuilder()
            val pfTags = professionsAdapter?.select_tags ?: ArrayList()
            val itTags = interestsAdapter?.select_tags ?: ArrayList()

            for (str in pfTags) {
                sb.append(str)
            }

            for (str in itTags) {
                sb.append(str)
            }
            var str = sb.toString()
            if (str.length > 1) {
                str = str.substring(0, str.length - 1)
            }
            return str
        }

    override fun getLayoutId(): Int {
        return R.layout.activity_tags
    }

    override fun initData() {
        commonTitleTv?.text = "注册"
        closeIb?.visibility = View.VISIBLE

        val professions = arrayListOf<String>(
            "教育",
            "医护",
            "执法",
            "律师",
            "维修",
            "军人",
            "金融",
            "新闻",
            "互联网",
            "交通",
            "水利",
            "电力",
            "其他"
        )

        val interests = arrayListOf<String>(
            "投资",
            "保险",
            "育儿",
            "时政",
            "阅读",
            "英语",
            "社交",
            "旅游",
            "美食",
            "影视",
            "汽车",
            "体育",
            "摄影",
            "音乐",
            "购物"
        )

        // Both adapters are kept in fields because the tags getter reads their selections later,
        // when confirm is tapped.
        professionsAdapter = TagsAdapter(this, professions)
        interestsAdapter = TagsAdapter(this, interests)

        professions()
        interests()
        setupClick()
    }

    private fun professions() {
        professions.adapter = professionsAdapter
    }

    private fun interests() {
        interests.adapter = interestsAdapter
    }

    override fun onResume() {
        super.onResume()
        // onPause uses the same page name, so each page start is matched by an end when the screen
        // leaves the foreground.
        MobclickAgent.onPageStart("注册标签页")
        RXAnalyties.onResume(this, "注册标签页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册标签页")
        RXAnalyties.onPuase(this, "注册标签页")
    }

    private fun setupClick() {
        findViewById<Button>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requestChange(tags)
            }

        })
        findViewById<ImageButton>(R.id.close_ib).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }

        })
    }

    private fun requestChange(tags: String) {
        // Without a network, only a toast is shown and no request is sent.
        if (NetUtil.isNetworkAvalibleService(context)) {
            showLoading()
            ApiUser.updateTags(
                intent.getStringExtra("login_name"),
                tags,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    // Every callback hides the loading shown above. Only success finishes the
                    // screen, and a null model finishes it without storing a user.
                    override fun onSuccess(model: UserModel.UserInfoModel?) {
                        hideLoading()
                        model?.let {
                            UserManager.setUser(context, it)
                        }
                        finish()
                    }

                    // Failure and error keep the screen open with the message shown, so the user
                    // can tap confirm again.
                    override fun onFailure(status: Int, message: String) {
                        Log.d(TAG, "onFailure: " + status + " " + message)
                        hideLoading()
                        ToastUtils.showToast(context, message)
                    }

                    override fun onError(message: String) {
                        Log.d(TAG, "onError: " + message)
                        hideLoading()
                        ToastUtils.showToast(context, message)
                    }
                }
            )
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    companion object {

        private const val TAG = "TagsActivity"
    }

}
