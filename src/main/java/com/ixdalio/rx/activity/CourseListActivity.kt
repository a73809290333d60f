/*
 * Shows one category's courses in pages, fetched by ApiCourse.list with a single query object that
 * also carries the login name and category id, both set once in initData. onRefresh resets the
 * query to its first page, and onLoadMore moves it on only when the current page came back full.
 * Both pass the base class's refreshAndLoadMoreListener as the callback. The courses list backs
 * the adapter and is handed to initListWrapper with it, so a tapped row indexes courses by its
 * position. initData ends by calling onRefresh itself to load the first page.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.network.course.RequestCourseListQueryParameter
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/**
 * The courses of category CategoryId, titled CategoryName, in pages; a course opens with the
 * screen's "from", when it was given one.
 */
class CourseListActivity : BaseActivity() {

    private val courses = ArrayList<CourseListModel.ListModel>()

    private val query = RequestCourseListQueryParameter()

    override fun getLayoutId(): Int = R.layout.activity_course_search

    override fun initTitleBar() {
        commonTitleTv.text = intent.getStringExtra("CategoryName")
    }

    /**
     * Covers the two unchecked casts of refreshAndLoadMoreListener to a list listener of
     * CourseListModel.ListModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun initData() {
        query.loginName = UserManager.getLoginName(this)
        // A missing CategoryId becomes an empty string rather than null in the query.
        query.categoryId = intent.getStringExtra("CategoryId") ?: ""
        val list = findViewById<ListView>(R.id.search_course_lv)
        val adapter = object : CommonAdapter<CourseListModel.ListModel>(courses, R.layout.item_course_list) {
            override fun convert(holder: ViewHolder, item: CourseListModel.ListModel) {
                holder.setText(R.id.course_title, item.name)
                        .setImage(R.id.course_list_iv, item.imageUrl)
                        .setText(R.id.course_plays, getString(R.string.format_view_count, item.plays))
                        .setText(R.id.item_hours, getString(R.string.format_hours, item.testHours))
                        .setText(R.id.item_org_name, getString(R.string.format_org_name, item.orgName))
            }
        }
        list.adapter = adapter
        list.emptyView = findViewById(R.id.no_data_layout)
        list.setOnItemClickListener { _, _, position, _ ->
            val info = Intent(this, TaoCourseInfoActivity::class.java)
                    .putExtra("course_id", courses[position].id)
                    .putExtra("title", courses[position].name)
            // from is passed on only when this screen was given one, so the course screen sees no
            // extra at all otherwise.
            intent.getStringExtra("from")?.let { info.putExtra("from", it) }
            startActivity(info)
        }
        val listener = object : MoreRefreshListener() {
            // This assumes 10 courses a page: on page 2 with 20 rows, nextPage is called before
            // the request; with 15 rows the query stays on page 2.
            override fun onLoadMore() {
                // A page that failed is asked for again.
                if (courses.size >= query.page * 10) query.nextPage()
                ApiCourse.list(query, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseListModel.ListModel>)
            }

            override fun onRefresh() {
                super.onRefresh()
                // The query goes back to its first page before the request.
                query.firstPage()
                ApiCourse.list(query, refreshAndLoadMoreListener as Network.OnResponseListListener<CourseListModel.ListModel>)
            }
        }
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipe.setOnRefreshListener(listener)
        list.setOnScrollListener(listener)
        initListWrapper(swipe, list, courses, adapter)
        // The first page is loaded at once, through the same path as a pull to refresh.
        listener.onRefresh()
    }
}
