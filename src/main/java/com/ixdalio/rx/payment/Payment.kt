package com.ixdalio.rx.payment

import android.app.Activity
import android.content.Intent
import com.ixdalio.rx.payment.model.PlanOrderConfiguration

object Payment {

    /** The request code of the order screen; it answers RESULT_PAID once the order is paid or activated. */
    const val REQUEST_ORDER = 10000

    const val RESULT_PAID = 0xb0

    @JvmStatic
    fun planOrder(activity: Activity, config: PlanOrderConfiguration) {
        val intent = Intent(activity, OrderActivity::class.java)
        intent.putExtra(OrderActivity.ARG_PLAN, config)
        activity.startActivityForResult(intent, REQUEST_ORDER)
    }

    /**
     * The order screen for a course, paid through Alipay.
     */
    @JvmStatic
    fun courseOrder(activity: Activity, loginName: String, courseId: String) {
        val config = PlanOrderConfiguration()
        config.setLoginName(loginName)
        config.setShowPrice(true)
        config.setShowAlipay(true)
        activity.startActivityForResult(Intent(activity, OrderActivity::class.java)
                .putExtra(OrderActivity.ARG_PLAN, config).putExtra(OrderActivity.ARG_COURSE_ID, courseId), REQUEST_ORDER)
    }
}
