/*
 * Lists the logged-in user's courses in a paged list with a pinned header, pull-to-refresh and
 * load-more, and opens the course details when a row is tapped. initData connects the listener,
 * registers the list with initListWrapper and requests page 1. Results arrive through the
 * inherited refreshAndLoadMoreListener. onResume and onPause report this page's start and end to
 * both analytics services.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.MyCourseAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PinnedHeaderListView
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_my_course.*

/**
 * 我的课程
 */
class MyCourseActivity : BaseActivity() {
    private var itemEntities = ArrayList<CourseEntity>()
    // The adapter and initListWrapper get the same itemEntities list, so the size check in
    // onLoadMore sees the rows already loaded.
    private var myCourseAdapter = MyCourseAdapter(itemEntities)
    // Pages start at 1. A refresh resets the page to 1, and load-more increments it before its
    // request once the current page is in the list, so a failed page is asked for again.
    private var pageOffset = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_my_course
    }

    override fun initData() {
        commonTitleTv!!.text = "我的课程"

        // Two listener instances are used, one for refresh and one for scrolling; being inner,
        // both change the activity's single pageOffset.
        swipe_container.setOnRefreshListener(LvOnScrollListener())
        my_course_lv.setOnScrollListener(LvOnScrollListener())
        my_course_lv.apply {
            adapter = myCourseAdapter
        }

        val headView = layoutInflater.inflate(R.layout.listview_item_header, my_course_lv, false)
        my_course_lv.setPinnedHeader(headView)

        initListWrapper(swipe_container, my_course_lv, itemEntities, myCourseAdapter)
        ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        my_course_lv.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val info = parent.getItemAtPosition(position) as CourseEntity
                val intent = Intent(this@MyCourseActivity, TaoCourseInfoActivity::class.java)
                intent.putExtra("course_id", info.id)
                intent.putExtra("title", info.name)
                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("我的课程页")
        RXAnalyties.onResume(this, "我的课程页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("我的课程页")
        RXAnalyties.onPuase(this, "我的课程页")
    }


    inner class LvOnScrollListener : MoreRefreshListener() {
        override fun onLoadMore() {
            super.onLoadMore()
            // For example, 10 rows loaded on page 1 gives 10 >= 10, so page 2 is requested. If
            // page 2 brought only 4 rows (14 in all), the next call finds 14 < 20 and asks for
            // page 2 again.
            if (itemEntities.size >= pageOffset * 10) pageOffset++
            ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        }

        override fun onRefresh() {
            super.onRefresh()
            pageOffset = 1
            ApiUser.myCourse(UserManager.getLoginName(context), pageOffset, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            if (view is PinnedHeaderListView) {
                // The pinned header is updated from the first visible row on every scroll.
                view.controlPinnedHeader(firstVisibleItem)
            }
        }
    }
}
