/*
 * Shows the signed-in user's favourite courses with pull to refresh and load more, both fetched by
 * load, which sends the login name and the current page to ApiUser.myFavor. page is the state they
 * share: onRefresh resets it to 1, and onLoadMore raises it only when favors holds full pages of
 * 10. Results go to the base class's refreshAndLoadMoreListener. favors backs the adapter and is
 * handed to initListWrapper with it. The first page is fetched when the view is created.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.adapter.MyCourseAdapter
import com.ixdalio.rx.base.BaseFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager

/**
 * The user's favourite courses, 10 a page; a tap opens the course.
 */
class MyFavorCourseFragment : BaseFragment() {
    private val favors = ArrayList<CourseEntity>()
    private val favorAdapter = MyCourseAdapter(favors)
    /**
     * Pages are counted from 1.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my_favor_course, container, false)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
        val lv = view.findViewById<ListView>(R.id.my_favor_lv)!!
        lv.adapter = favorAdapter
        // The refresh and scroll listeners are separate instances; they share state only through
        // the fragment's page, since the inner class has no fields of its own.
        swipe.setOnRefreshListener(LvOnScrollListener())
        lv.setOnScrollListener(LvOnScrollListener())
        lv.setOnItemClickListener { parent, _, position, _ ->
            val course = parent.getItemAtPosition(position) as CourseEntity
            startActivity(Intent(requireContext(), TaoCourseInfoActivity::class.java)
                    .putExtra("course_id", course.id).putExtra("title", course.name))
        }
        initListWrapper(swipe, lv, favors, favorAdapter)
        load()
        return view
    }

    private fun load() = ApiUser.myFavor(UserManager.getLoginName(requireContext()), page,
            refreshAndLoadMoreListener as Network.OnResponseListListener<CourseEntity>)

    inner class LvOnScrollListener : MoreRefreshListener() {
        // With page 1 and 10 favourites loaded, page becomes 2; with 7 it stays 1 and page 1 is
        // fetched again.
        override fun onLoadMore() {
            // A page that failed is asked for again.
            if (favors.size >= page * 10) page++
            load()
        }

        override fun onRefresh() {
            super.onRefresh()
            // The page is reset before the request.
            page = 1
            load()
        }
    }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(context: Context): Fragment = MyFavorCourseFragment()
    }
}
