/*
 * Lists the user's papers of the type named in the Intent extra "type". It loads pages of 10 from
 * ApiPaper whenever the last row comes into view and more remain. Callers must use
 * startPaperListActivity, which stores the callback in the companion before starting the screen.
 * The row buttons invoke the callback and finish the screen. onDestroy clears the callback only
 * when the activity is really finishing.
 */
package com.ixdalio.questionbank.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.network.questionbank.ApiPaper
import com.ixdalio.rx.network.questionbank.PaperListModel
import com.ixdalio.rx.network.questionbank.PaperStatus
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import kotlinx.android.synthetic.main.activity_paper_list.*

/**
 * The user's exam papers of a type, 10 a page as the list scrolls to its end. A row's buttons
 * (paper_button: review a finished paper; exam_button: take it) hand the paper's exam id and the
 * button's id to the callback, and close the list.
 */
class PaperListActivity : AppCompatActivity(R.layout.activity_paper_list) {

    companion object {
        /** The callback of the list that is up: a lambda can't travel in an Intent. */
        private var callback: ((paperId: String, buttonId: Int) -> Unit)? = null

        fun startPaperListActivity(activity: Activity, type: PaperType, callback: (paperId: String, buttonId: Int) -> Unit) {
            // Replaces any earlier callback, so only the most recently started list reports.
            this.callback = callback
            // The enum travels by name, and load turns it back with valueOf. A missing extra makes
            // the !! there throw.
            activity.startActivity(Intent(activity, PaperListActivity::class.java).putExtra("type", type.name))
        }
    }

    // Only ever appended to, and its size decides the next page.
    private val papers = ArrayList<PaperListModel>()
    // Set from each response. It stays 0 until the first one arrives, so scrolling cannot trigger
    // a load before then.
    private var total = 0
    // onScroll keeps firing while the end is visible; this stops a second request while one is in
    // flight.
    private var loading = false

    private val adapter = object : CommonAdapter<PaperListModel>(papers, R.layout.paper_list_item) {
        override fun convert(holder: ViewHolder, item: PaperListModel) {
            holder.setImage(R.id.paper_logo_iv, item.courseLogoUrl)
                .setText(R.id.paper_course_tv, item.courseName)
                .setText(R.id.paper_name_tv, item.name)
                .setText(R.id.paper_info_tv, "${item.count}题  ${item.duration}分钟")
                .setVisibility(R.id.paper_button, if (item.status == PaperStatus.FINISHED) View.VISIBLE else View.GONE)
                .setText(R.id.exam_button, if (item.status == PaperStatus.STARTED) "继续考试" else "开始考试")
            // Listeners are set again on every bind, so a recycled row's buttons report the item
            // now bound to it.
            for (id in intArrayOf(R.id.paper_button, R.id.exam_button)) {
                holder.getView(id).setOnClickListener {
                    // The view id tells the caller which button was pressed.
                    callback?.invoke(item.id, id)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paper_list.adapter = adapter
        paper_list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, count: Int) {
                // With 10 of 23 loaded and rows 0–9 visible, 0 + 10 == 10 and 10 < 23, so page 2
                // loads.
                if (first + visible == count && papers.size < total)
                    load()
            }
        })
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroy for a configuration change keeps the callback for the recreated screen.
        if (isFinishing)
            callback = null
    }

    private fun load() {
        if (loading)
            return
        loading = true
        // The page comes from the count loaded: 0 rows gives page 1, 10 gives 2, 20 gives 3.
        ApiPaper.list(UserManager.getLoginName(this), PaperType.valueOf(intent.getStringExtra("type")!!), papers.size / 10 + 1,
            success = {
                loading = false
                total = it.total
                papers.addAll(it.rows)
                adapter.notifyDataSetChanged()
            },
            failure = { _, message ->
                loading = false
                ToastUtils.showToast(this, message)
            })
    }
}
