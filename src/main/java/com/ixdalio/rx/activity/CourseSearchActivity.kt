/*
 * Searches courses by keyword and shows paged results in a list that supports pull to refresh and
 * loading more on scroll. A search from the keyboard resets the result list and the shared query
 * parameters, then asks ApiCourse for the first page. Refresh and load-more reuse those same
 * parameters, so they stay on the current keyword. Results are delivered to the base activity's
 * refreshAndLoadMoreListener after initListWrapper has been given searchList and searchAdapter.
 * Tapping a result opens TaoCourseInfoActivity for that course.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.network.course.RequestCourseListQueryParameter
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.umeng.analytics.MobclickAgent

class CourseSearchActivity : BaseActivity() {
    /**
     * searchList is the adapter's backing list and also the source for item clicks, so both see
     * the same entries.
     */
    private val searchList = ArrayList<CourseListModel.ListModel>()
    private val searchAdapter = CourseListAdapter(searchList)
    /**
     * One parameter object is shared by the search, refresh and load-more paths, and each path
     * changes it before sending a request.
     */
    private val queryParameter = RequestCourseListQueryParameter()

    override fun getLayoutId(): Int {
        return R.layout.activity_course_search
    }

    override fun initSubView() {
        // The default toolbar contents and back icon are removed and replaced by the search title
        // layout, which holds the keyword field and the cancel text.
        toolbar.removeAllViews()
        toolbar.navigationIcon = null
        toolbar.addView(View.inflate(this, R.layout.global_search_title_layout, null))
    }

    override fun initData() {
        findViewById<SwipeRefreshLayout?>(R.id.swipe_container)
            ?.setOnRefreshListener(LvOnScrollListener())

        findViewById<ListView?>(R.id.search_course_lv)?.run {
            adapter = searchAdapter
            setOnScrollListener(LvOnScrollListener())
            setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(this@CourseSearchActivity, TaoCourseInfoActivity::class.java).apply {
                    // The position indexes searchList directly, so the id and name passed are
                    // those of the tapped row.
                    putExtra("course_id", searchList[position].id)
                    putExtra("title", searchList[position].name)
                })
            }
        }
        // The list is wired from the start, so a pull before the first search loads it too.
        initListWrapper(findViewById(R.id.swipe_container), findViewById(R.id.search_course_lv), searchList, searchAdapter)

        findViewById<EditText?>(R.id.global_search_et)
            ?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                RXAnalyties.onEvent(context as Activity, "COURSE_SEARCH")
                hideSoftInput()
                searchList.clear()
                // A new search may load more again.
                noMore = false
                queryParameter.run {
                    loginName = UserManager.getLoginName(context)
                    // Category and package filters are set empty and the page is reset, so the
                    // request starts again from the first page for the typed word; a missing field
                    // yields an empty word.
                    categoryId = ""
                    word = findViewById<EditText?>(R.id.global_search_et)?.getText()?.toString()
                        ?: ""
                    isPackage = ""
                    firstPage()
                }

                initListWrapper(
                    findViewById(R.id.swipe_container),
                    findViewById(R.id.search_course_lv),
                    searchList,
                    searchAdapter
                )
                ApiCourse.list(
                    queryParameter,
                    refreshAndLoadMoreListener as Network.OnResponseListListener<CourseListModel.ListModel>
                )
                // 没有数据时
                findViewById<ListView?>(R.id.search_course_lv)
                    ?.setEmptyView(findViewById(R.id.no_data_layout))

                // Returning true marks the search action as consumed.
                return@setOnEditorActionListener true
            }
            false
        }

        // 取消
        findViewById<TextView?>(R.id.global_search_cancel_tv)?.setOnClickListener { finish() }
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("淘课搜索页")
        RXAnalyties.onResume(this, "淘课搜索页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("淘课搜索页")
        RXAnalyties.onPuase(this, "淘课搜索页")
    }


    /**
     * 课程列表adapter
     */
    private inner class CourseListAdapter(datas: List<CourseListModel.ListModel>) :
        CommonAdapter<CourseListModel.ListModel>(datas, R.layout.item_course_list) {

        override fun convert(holder: ViewHolder, item: CourseListModel.ListModel) {
            holder.setText(
                R.id.course_plays,
                getString(R.string.format_view_count, item.plays)
            )
            holder.setText(R.id.course_title, item.name)
            holder.setImage(R.id.course_list_iv, item.imageUrl)
            holder.setText(
                R.id.item_hours,
                getString(R.string.format_hours, item.testHours)
            )
            holder.setText(
                R.id.item_org_name,
                getString(R.string.format_org_name, item.orgName)
            )
        }
    }

    inner class LvOnScrollListener : MoreRefreshListener() {
        override fun onLoadMore() {
            super.onLoadMore()
            // Advances the page on the same parameters, so the current search word is kept; a
            // page that failed is asked for again.
            if (searchList.size >= queryParameter.page * 10) queryParameter.nextPage()
            ApiCourse.list(
                queryParameter,
                refreshAndLoadMoreListener as Network.OnResponseListListener<CourseListModel.ListModel>
            )
        }

        override fun onRefresh() {
            super.onRefresh()
            // Refresh goes back to the first page while keeping the current word and filters.
            queryParameter.firstPage()
            ApiCourse.list(
                queryParameter,
                refreshAndLoadMoreListener as Network.OnResponseListListener<CourseListModel.ListModel>
            )
        }
    }

}
