/*
 * Shows a paged list of the courses not yet chosen for one plan, loaded from ApiPlan a page at a
 * time and narrowed by course type or sorted by fee or class hours. init reads the plan id, plan
 * name and price flag from the launching intent, then wires pull-to-refresh and a scroll listener
 * that asks for the next page at the bottom of the list. Every load goes through getDataByNet,
 * which sends the shared fields required, feeSort and hourSort. Its callback replaces the list on
 * page 1 or appends to it on later pages, and updates pageOffset, hasMoreData and isLoading. The
 * category filter fragment reports back through onFragmentInteraction, and a matching activity
 * result reloads from page 1.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.UnselectedCourseAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.fragment.CourseCategoryFilterFragment
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_unselected_course.*

class UnselectedCourseActivity : BaseActivity(), CourseCategoryFilterFragment.OnFragmentInteractionListener {
    // Stays null when planId or planName is empty, and in that case no scroll listener is attached
    // either.
    var adapter: UnselectedCourseAdapter? = null
    private var planId: String? = null
    // The list handed to the adapter; the response callback changes it in place and then calls
    // notifyDataSetChanged.
    var unselectedCourse = ArrayList<CourseEntity>()
    // Last page that loaded with a course list, starting at 1; scrolling to the bottom requests
    // pageOffset + 1.
    var pageOffset = 1
    // Whether the category filter panel is open; the category row toggles it, and picking a sort
    // or a category clears it.
    var isSelected = false
    var required: Boolean? = null//课程类型：null为全部，true为必修，false为选修
    private var feeSort: String? = null//费用排序：不传为不排序，ascend为升序，descend为降序
    private var hourSort: String? = null//课时排序：不传为不排序，ascend为升序，descend为降序
    // Label shown in the category view; it is put back when the fragment reports an empty choice.
    var categorySelected = CourseCategoryFilterFragment.allString
    private var showPrice: Boolean = false
    // Recomputed from every page that returns a course list, and reset to true by pull-to-refresh.
    private var hasMoreData = true
    // A request is on its way; scrolling asks for no further page until it is answered.
    private var isLoading = false
    private var planName: String? = null


    override fun getLayoutResId(): Int {
        return R.layout.activity_unselected_course
    }

    // Extras must be read before initView, because initView decides from planId and planName
    // whether to build the adapter.
    override fun init() {
        planId = intent.getStringExtra("plan_id")
        showPrice = intent.getBooleanExtra("show_price", false)
        planName = intent.getStringExtra("plan_name")
        no_data_tv.text = "已无未选课程"
        initView()
        initData()
        setTopFilterView()
    }

    private fun initView() {
        // The spinner shows at once for the first load that initData starts.
        unselected_course_refresh.isRefreshing = true
        unselected_course_refresh.setColorSchemeResources(R.color.colorPrimary)
        unselected_course_refresh.setOnRefreshListener {
            // A refresh always restarts from page 1, so the callback clears the list instead of
            // appending.
            pageOffset = 1
            hasMoreData = true
            getDataByNet(pageOffset)
        }
        val layoutManager = LinearLayoutManager(this)
        listView.layoutManager = layoutManager
        // Without both extras, the list gets no adapter, divider or paging listener, though
        // initData may still fetch data that nothing displays.
        if (TextUtils.isEmpty(planId) || TextUtils.isEmpty(planName)) {
            return
        }
        adapter = UnselectedCourseAdapter(planId!!, planName!!, showPrice, this, unselectedCourse)
        listView.adapter = adapter

        listView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Both positions are refreshed in onScrolled; firstVisibleItemPosition is -1 until the
            // first scroll.
            var lastVisibleItemPosition: Int = 0
            var firstVisibleItemPosition = -1

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Example: if the last visible position is 9, itemCount is 10, which equals an
                // adapter count of 10, so the final row is on screen.
                val itemCount = lastVisibleItemPosition + 1
                // Paging is checked only when scrolling settles to idle, so one fling asks for at
                // most one page, and isLoading blocks a second request while one is running.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                } else if (adapter != null && itemCount == adapter!!.getItemCount() && firstVisibleItemPosition != 0 && hasMoreData && !isLoading) {
                    // 判断已经滚动到最低端并且第一个Item不完全可见
                    getDataByNet(pageOffset + 1)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()//获取最后一个可见view的位置
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()//获取第一个可见view的位置

            }

        })
    }


    fun initData() {
        // The price column, and with it the fee sort, is shown only when the caller passed
        // show_price.
        if (showPrice) {
            price_ll.visibility = View.VISIBLE
        } else {
            price_ll.visibility = View.GONE//默认隐藏费用
        }
        getDataByNet(pageOffset)
    }

    fun getDataByNet(offset: Int) {
        // Only a first-page load shows the spinner; later pages load without it.
        if (offset == 1) {
            unselected_course_refresh.isRefreshing = true
        }
        // Both guards stop the spinner and return before isLoading is set, so paging is not left
        // blocked.
        if (TextUtils.isEmpty(getLoginName())) {
            unselected_course_refresh.isRefreshing = false
            ToastUtils.showToast(this, "用户信息为空.")
            return
        }
        if (TextUtils.isEmpty(planId)) {
            unselected_course_refresh.isRefreshing = false
            Toast.makeText(this, "计划Id为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Cleared again in each of the three callbacks below.
        isLoading = true
        ApiPlan().unselectedCourses(getLoginName(), planId!!, required, feeSort, hourSort, offset, object : Network.OnResponseModelListener<PlanInfoEntity> {
            override fun onSuccess(model: PlanInfoEntity?) {
                isLoading = false
                if (unselected_course_refresh.isRefreshing) {
                    unselected_course_refresh.isRefreshing = false
                }
                // A null model leaves the list, pageOffset and hasMoreData unchanged.
                if (model == null) {
                    return
                }

                if (model.unselect_tips == null) {
                    unselected_tip.visibility = View.GONE
                } else {
                    unselected_tip.visibility = View.VISIBLE
                    unselected_tip.text = model.unselect_tips
                }


                // Example: page 1 returns 10 courses, so the list holds 10 and hasMoreData is
                // true; page 2 returns 4, so the list grows to 14 and hasMoreData turns false.
                val unselected_course = model.unselected_course
                if (unselected_course != null) {
                    no_data_layout.visibility = View.GONE
                    // Page 1 replaces the list, so refresh, filter and sort results never mix with
                    // old rows. A null list on page 1 leaves the old rows in place.
                    if (offset == 1) {
                        unselectedCourse.clear()
                    }
                    unselectedCourse.addAll(unselected_course)
                    // The page counts as loaded only now, so a failed page is asked for again.
                    pageOffset = offset
                    adapter?.notifyDataSetChanged()
                    hasMoreData = unselected_course.size >= 10
                }
                // An empty list after page 1 shows the empty view, which overrides the hide above.
                // An empty list after a later page only stops paging.
                if (unselectedCourse.size == 0) {
                    if (offset == 1) {
                        no_data_layout.visibility = View.VISIBLE
                    } else {
                        hasMoreData = false
                    }
                }
            }

            // Failure and error handle the response the same way: pageOffset stays put, so the
            // next scroll to the bottom asks for the same page again.
            override fun onFailure(status: Int, message: String) {
                isLoading = false
                if (unselected_course_refresh.isRefreshing) {
                    unselected_course_refresh.isRefreshing = false
                }
                ToastUtils.showToast(this@UnselectedCourseActivity, message)
            }

            override fun onError(message: String) {
                isLoading = false
                if (unselected_course_refresh.isRefreshing) {
                    unselected_course_refresh.isRefreshing = false
                }
                ToastUtils.showToast(this@UnselectedCourseActivity, message)
            }
        })
    }

    // An empty string closes the panel without a change. Any other label reloads from page 1. A
    // label matching none of the three constants still reloads, but keeps the previous value of
    // required.
    override fun onFragmentInteraction(category_selected: String) {
        if (category_selected == "") {
            category.text = categorySelected
        } else {
            if (category_selected == CourseCategoryFilterFragment.allString) {
                required = null
            } else if (category_selected == CourseCategoryFilterFragment.requiredString) {
                required = true
            } else if (category_selected == CourseCategoryFilterFragment.notRequiredString) {
                required = false
            }
            pageOffset = 1
            getDataByNet(1)
            categorySelected = category_selected
            category.text = categorySelected
        }
        // Every path closes the panel and resets the arrow, whether or not a category was picked.
        isSelected = false
        setCategoryPointer(category, isSelected)
        filter_frame.visibility = View.GONE
    }


    private fun setTopFilterView() {

        category_ll.setOnClickListener {
            // Each click installs a new fragment instance, even when the click closes the panel.
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(R.id.filter_frame, CourseCategoryFilterFragment.newInstance())
                    .commit()
            isSelected = !isSelected
            if (isSelected) {
                filter_frame.visibility = View.VISIBLE
            } else {
                filter_frame.visibility = View.GONE
            }
            setCategoryPointer(category, isSelected)
        }

        // Class-hour sort cycles ascend, descend, ascend and never returns to unsorted. Fee sort
        // is cleared, so only one sort is sent at a time.
        class_hours_ll.setOnClickListener {
            isSelected = false
            setCategoryPointer(category, isSelected)
            filter_frame.visibility = View.GONE
            when (hourSort) {
                null -> {
                    hourSort = "ascend"
                }
                "ascend" -> {
                    hourSort = "descend"
                }
                "descend" -> {
                    hourSort = "ascend"
                }
            }
            feeSort = null
            setFilterPointer(price, false, feeSort)
            setFilterPointer(class_hours, true, hourSort)
            pageOffset = 1
            getDataByNet(pageOffset)
        }

        // Mirrors the class-hour handler with the roles of feeSort and hourSort swapped.
        price_ll.setOnClickListener {
            isSelected = false
            setCategoryPointer(category, isSelected)
            filter_frame.visibility = View.GONE
            when (feeSort) {
                null -> {
                    feeSort = "ascend"
                }
                "ascend" -> {
                    feeSort = "descend"
                }
                "descend" -> {
                    feeSort = "ascend"
                }
            }
            hourSort = null
            setFilterPointer(class_hours, false, hourSort)
            setFilterPointer(price, true, feeSort)
            pageOffset = 1
            getDataByNet(pageOffset)
        }
    }

    // The open state shows the selected arrow in the primary color; the closed state shows the
    // normal arrow in the text color.
    private fun setCategoryPointer(view: TextView, isSelected: Boolean) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (isSelected) R.drawable.category_select else R.drawable.category_normal, 0)
        view.setTextColor(ContextCompat.getColor(this, if (isSelected) R.color.colorPrimary else R.color.text_color))
    }

    // An active sort shows an up arrow for ascend and a down arrow for any other value; an
    // inactive one shows the neutral icon.
    private fun setFilterPointer(view: TextView, isSelected: Boolean, sort: String?) {
        if (isSelected) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (sort == "ascend") R.drawable.ic_up else R.drawable.ic_down, 0)
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_normal, 0)
        }
        view.setTextColor(ContextCompat.getColor(this, if (isSelected) R.color.colorPrimary else R.color.text_color))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 10000 with result 176 or 177 reloads from page 1; other results leave
        // the list as it is.
        if (10000 == requestCode) {
            when (resultCode) {
                176, 177 -> {
                    pageOffset = 1
                    getDataByNet(1)
                }
            }
        }
    }

    // Opens the page span in both analytics libraries; onPause must close it under the same page
    // name.
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("未选课程列表")
        RXAnalyties.onResume(this, "未选课程列表")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("未选课程列表")
        RXAnalyties.onPuase(this, "未选课程列表")
    }
}
