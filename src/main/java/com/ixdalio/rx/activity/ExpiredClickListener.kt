package com.ixdalio.rx.activity

import android.view.View
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.utils.UserManager

/**
 * A tap on the expired banner buys the course again.
 */
class ExpiredClickListener(private val listener: TaoCourseInfoGetCourseInfoListener) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = listener.activity
        Payment.courseOrder(activity, UserManager.getLoginName(activity), activity.courseId)
    }
}
