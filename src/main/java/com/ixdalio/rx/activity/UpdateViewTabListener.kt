/*
 * Tab listener for the course page. It expands the app bar when the second tab is selected and the
 * course has neither courses nor chapters. Reselecting or unselecting a tab does nothing.
 */
package com.ixdalio.rx.activity

import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseInfoModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class UpdateViewTabListener(private val course: CourseInfoModel.CourseModel,
                            private val activity: TaoCourseInfoActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab gives a null position, which never equals 1, so nothing happens.
        if (tab?.position == 1 && course.courses.isNullOrEmpty() && course.chapters.isNullOrEmpty()) {
            val appBarLayout = activity.findViewById<AppBarLayout>(R.id.app_bar)
            appBarLayout.setExpanded(true)
        }
    }
}
