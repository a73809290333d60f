/*
 * Shows one category's messages in a list. initData shows a loading state, asks ApiMessage.list
 * for the messages, then hides the loading state on success or failure. If any message is unread,
 * it asks the server to mark the category read.
 */
package com.ixdalio.rx.message

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import kotlinx.android.synthetic.main.activity_message_list.*

/**
 * 消息列表页面: the messages of one category (extras TITLE and TYPE). Shown messages are marked
 * read on the server, and RESULT_OK then tells the message centre to reload.
 */
class MessageListActivity : BaseActivity() {

    // The adapter holds this same list, so addAll followed by notifyDataSetChanged is enough to
    // show new rows.
    private val messages = ArrayList<MessageModel>()

    private val adapter = object : CommonAdapter<MessageModel>(messages, R.layout.message_list_item) {
        override fun convert(holder: ViewHolder, item: MessageModel) {
            holder.setText(R.id.message_list_title_tv, item.title)
                .setText(R.id.message_list_time_tv, item.time)
                .setText(R.id.message_list_content_tv, item.content)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_message_list

    override fun initData() {
        // The title view may be absent from the layout, hence the null-safe call.
        commonTitleTv?.text = intent.getStringExtra("TITLE")
        message_list_lv.adapter = adapter

        val loginName = UserManager.getLoginName(context)
        // A missing TYPE extra is sent as "".
        val type = intent.getStringExtra("TYPE") ?: ""
        showLoading()
        // setResult runs inside read's callback. With no unread messages, read is never called and
        // no result is set.
        ApiMessage.list(loginName, type,
            success = {
                hideLoading()
                messages.addAll(it)
                adapter.notifyDataSetChanged()
                if (it.any { message -> !message.read })
                    ApiMessage.read(loginName, type) { setResult(RESULT_OK) }
            },
            failure = { _, message ->
                hideLoading()
                ToastUtils.showToast(context, message)
            })
    }
}
