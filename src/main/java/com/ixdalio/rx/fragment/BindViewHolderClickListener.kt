/*
 * On a tap, finds the TaoCoursePackageFragment that holds view and opens TaoCourseInfoActivity on
 * the course, with that fragment's packageId, so the course screen opens within its package.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.course.CourseInfoModel

/**
 * Opens a course of a package, within the package.
 */
class BindViewHolderClickListener(private val view: View, private val course: CourseInfoModel.CourseModel,
                                  private val adapter: RecyclerView.Adapter<*>, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // findFragment throws if view is not inside a fragment's hierarchy.
        val packageId = FragmentManager.findFragment<TaoCoursePackageFragment>(view).packageId
        view.context.startActivity(Intent(view.context, TaoCourseInfoActivity::class.java)
                .putExtra("course_id", course.id)
                .putExtra("package_id", packageId)
                .putExtra("title", course.name))
    }
}
