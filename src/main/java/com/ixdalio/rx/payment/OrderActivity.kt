package com.ixdalio.rx.payment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.alipay.sdk.app.PayTask
import com.ixdalio.qx.R
import com.ixdalio.rx.payment.model.OrderResp
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import com.ixdalio.rx.utils.ToastUtils
import com.leaf.library.StatusBarUtil
import com.longsichao.app.rx.base.image.BaseImage
import kotlinx.android.synthetic.main.payment_order.*

/**
 * The order screen: pays a plan through Alipay or activates it with a card, and answers
 * Payment.RESULT_PAID once the server says so.
 */
class OrderActivity : AppCompatActivity() {

    companion object {

        const val ARG_PLAN = "ARG_PLAN"

        /** Set when the order is for a course rather than a plan. */
        const val ARG_COURSE_ID = "ARG_COURSE_ID"
    }

    private lateinit var config: PlanOrderConfiguration

    private var order: OrderResp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_order)
        StatusBarUtil.setGradientColor(this, toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        config = intent.getSerializableExtra(ARG_PLAN) as PlanOrderConfiguration

        BaseImage.showImage(config.image, payment_image)
        payment_name.text = config.planName
        if (config.isShowPrice) {
            // The price is the order's: the server makes the order and names its price.
            order { payment_price.text = getString(R.string.payment_price, it.price); payment_price.visibility = View.VISIBLE }
        }
        payment_alipay.visibility = if (config.isShowAlipay) View.VISIBLE else View.GONE
        payment_alipay.setOnClickListener { order { alipay(it) } }
        payment_card_layout.visibility = if (config.isShowActivateCard) View.VISIBLE else View.GONE
        payment_card_activate.setOnClickListener { activateCard() }
    }

    /** The order made for this screen, made on first need. */
    private fun order(then: (OrderResp) -> Unit) {
        order?.let { return then(it) }
        val made = { it: OrderResp ->
            order = it
            it.name?.let { name -> payment_name.text = name }
            then(it)
        }
        val courseId = intent.getStringExtra(ARG_COURSE_ID)
        if (courseId == null) {
            ApiPayment.planOrder(config.loginName ?: "", config.planId ?: "", made, { _, message -> ToastUtils.showToast(this, message) })
        } else {
            ApiPayment.courseOrder(config.loginName ?: "", courseId, made, { _, message -> ToastUtils.showToast(this, message) })
        }
    }

    private fun alipay(order: OrderResp) {
        Thread {
            PayTask(this).payV2(order.orderInfo, true)
            // Alipay's answer on the phone proves nothing: the server says whether the order is paid.
            runOnUiThread { query(order.order_id) }
        }.start()
    }

    private fun query(orderId: String) {
        ApiPayment.query(orderId, {
            if (it.paid) {
                paid()
            } else {
                ToastUtils.showToast(this, R.string.payment_unpaid)
            }
        }, { _, message -> ToastUtils.showToast(this, message) })
    }

    private fun activateCard() {
        val cardNo = payment_card_no.text.toString().trim()
        val cardPwd = payment_card_pwd.text.toString().trim()
        if (cardNo.isEmpty() || cardPwd.isEmpty()) {
            ToastUtils.showToast(this, R.string.payment_card_empty)
            return
        }
        ApiPayment.card(config.loginName ?: "", config.planId ?: "", cardNo, cardPwd, { paid() },
                { _, message -> ToastUtils.showToast(this, message) })
    }

    private fun paid() {
        setResult(Payment.RESULT_PAID)
        finish()
    }
}
