/*
 * Sends one course to the plan on the server, using the login name and plan id of the adapter's
 * activity. The tapped view is disabled while the request runs, so repeated taps can't send it
 * twice, and every outcome turns it back on. On success the course leaves the activity's
 * unselected list and the adapter redraws; failures and errors show their message.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.ToastUtils

/**
 * Adds a row's course to the plan; once the server has it, the row leaves the unselected list.
 */
class AddCourseClickListener(private val course: CourseEntity, private val adapter: UnselectedCourseAdapter,
                             private val holder: BaseAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = adapter.activity
        v.isEnabled = false
        ApiPlan().addCourse(activity.getLoginName(), activity.intent.getStringExtra("plan_id") ?: "", course.id,
                object : Network.OnResponseBaseListener {
                    override fun onSuccess() {
                        v.isEnabled = true
                        activity.unselectedCourse.remove(course)
                        adapter.notifyDataSetChanged()
                        ToastUtils.showToast(activity, "添加成功")
                    }

                    override fun onFailure(status: Int, message: String) {
                        v.isEnabled = true
                        ToastUtils.showToast(activity, message)
                    }

                    override fun onError(message: String) {
                        // Transport errors take the failure path with status -1.
                        onFailure(-1, message)
                    }
                })
    }
}
