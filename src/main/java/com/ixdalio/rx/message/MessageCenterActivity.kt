/*
 * Shows the logged-in user's message categories in a pull-to-refresh list and opens a category's
 * message list when one is tapped. Every load goes through the handler: initData, a swipe refresh
 * and a RESULT_OK return from the message list each post LOAD_DATA. That callback requests the
 * categories and refills the messages list that the adapter reads. showList swaps between the list
 * and the no-data layout. onResume and onPause report the page to two analytics services.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageCategoryModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.ViewHolder
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_message_center.*

/**
 * 消息中心页面
 */
class MessageCenterActivity : BaseActivity() {
    companion object {
        private val TAG = "MessageCenterActivity"
        /**
         * The only code handled; the callback returns false for any other what, leaving that
         * message unhandled.
         */
        private const val LOAD_DATA = 0x203
    }

    // Bound to the looper of the thread that constructs the activity, so the LOAD_DATA request is
    // issued there.
    val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            LOAD_DATA -> {
                // Both callbacks end the loading indicator and the swipe spinner; a failure is
                // only logged and, like an empty reply, leaves existing data on screen.
                ApiMessage.category(
                    UserManager.getLoginName(context),
                    success = {
                        hideLoading()
                        swipe_container.isRefreshing = false
                        if (it.isEmpty()) {
                            // An empty reply keeps the rows already shown; the no-data view
                            // appears only if nothing has been loaded yet.
                            if (messages.isEmpty())
                                showList(false)
                        } else {
                            // The list is refilled in place rather than replaced, because the
                            // adapter holds this same instance.
                            messages.clear()
                            messages.addAll(it)
                            adapter.notifyDataSetChanged()

                            showList(true)
                        }
                    },
                    failure = { status, message ->
                        Log.i(TAG, "onFailure: " + status + " : " + message)
                        hideLoading()
                        swipe_container.isRefreshing = false
                        if (messages.isEmpty())
                            showList(false)
                    })
            }
            else -> {
                return@Callback false
            }
        }
        return@Callback true
    })

    // The backing list shared with the adapter; only the LOAD_DATA success callback changes it.
    val messages = ArrayList<MessageCategoryModel>()
    val adapter = MessageAdapter(messages)

    // Registered once while the activity is being created; reloads the list when a message list reports changes
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Other result codes leave the current list untouched.
                handler.sendEmptyMessage(LOAD_DATA)
            }
        }

    // Exactly one of the two views is visible at a time.
    fun showList(isShow: Boolean) {
        no_data_layout.visibility = if (isShow) View.GONE else View.VISIBLE
        message_lv.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        commonTitleTv?.text = "消息"

        swipe_container.setColorSchemeResources(R.color.colorPrimary)
        swipe_container.setOnRefreshListener {
            handler.sendEmptyMessage(LOAD_DATA)
        }

        showLoading()
        // First load; showLoading is paired with the hideLoading calls in both callbacks.
        handler.sendEmptyMessage(LOAD_DATA)

        message_lv.adapter = adapter

        message_lv.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val (title, _, _, _, _, type) = messages[position]

                val i = Intent(context, MessageListActivity::class.java)
                i.putExtra("TITLE", title)
                i.putExtra("TYPE", type)
                // Starting through the launcher means a RESULT_OK return reloads the categories.
                launcher.launch(i)
            }
    }

    override fun onPause() {
        super.onPause()
        // The page name must match the one passed in onResume so the start and end are paired.
        MobclickAgent.onPageEnd("消息页")
        RXAnalyties.onPuase(this, "消息页")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("消息页")
        RXAnalyties.onResume(this, "消息页")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message_center
    }

    class MessageAdapter(datas: List<MessageCategoryModel>) :
        CommonAdapter<MessageCategoryModel>(datas, R.layout.message_item_layout) {
        override fun convert(holder: ViewHolder, message: MessageCategoryModel) {
            holder
                .setText(R.id.message_item_title_tv, message.getShowTitle())
                .setText(R.id.message_item_content_tv, message.content)
                .setImage(R.id.message_item_iv, message.iconResId)

            // The badge is reset to hidden on every bind, so it shows only for a positive
            // newCount: 5 shows "5" and 0 shows nothing.
            holder.setVisibility(R.id.message_item_new_count_tv, View.GONE)
            if (message.newCount > 0) {
                holder.setText(R.id.message_item_new_count_tv, message.newCount.toString())
                    .setVisibility(R.id.message_item_new_count_tv, View.VISIBLE)
            }
        }
    }
}
