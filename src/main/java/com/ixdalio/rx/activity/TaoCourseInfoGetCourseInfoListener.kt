/*
 * Receives the course-detail request result for TaoCourseInfoActivity. Every outcome hides the
 * loading view on the root layout. Success stores the model in activity.course and then calls
 * updateView. A network error shows a toast and closes the activity. A failure with status 2 swaps
 * the play button and bottom bar for the expired panel.
 */
package com.ixdalio.rx.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixdalio.loading.hideLoading
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.ToastUtils

class TaoCourseInfoGetCourseInfoListener(internal val activity: TaoCourseInfoActivity) : Network.OnResponseModelListener<CourseInfoModel.CourseModel> {

    /**
     * 获取失败
     * @param message [String] 错误信息提示
     */
    override fun onFailure(status: Int, message: String) {
        val rootView = activity.findViewById<RelativeLayout>(R.id.root)
        rootView.hideLoading()
        // Any other failure status leaves the page as it is, with only the loading view hidden.
        if (status == 2) {
            //隐藏播放按钮和底部栏，显示过期提示
            activity.findViewById<ImageView>(R.id.play_iv).visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.expiried_ll).visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.bootom_layout).visibility = View.GONE
            // Tapping the expired panel is handled by ExpiredClickListener, which is given this
            // listener.
            activity.findViewById<LinearLayout>(R.id.expiried_ll)
                    .setOnClickListener(ExpiredClickListener(this))
        }
    }

    /**
     * 网络错误
     * @param message [String] 错误提示
     */
    override fun onError(message: String) {
        ToastUtils.showToast(activity.context, message)
        val rootView = activity.findViewById<RelativeLayout>(R.id.root)
        rootView.hideLoading()
        // The activity is closed after the loading view is hidden.
        activity.finish()
    }

    /**
     * 获取成功后更新页面
     * @param model [CourseInfoModel.CourseModel] 新的课程数据
     */
    override fun onSuccess(model: CourseInfoModel.CourseModel?) {
        // The model is assigned first, so activity.course already holds it when updateView runs; a
        // null model is stored as it is.
        activity.course = model
        activity.updateView()
        val rootView = activity.findViewById<RelativeLayout>(R.id.root)
        rootView.hideLoading()
    }

}
