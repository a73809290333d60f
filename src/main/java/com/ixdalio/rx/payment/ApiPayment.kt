/*
 * Wraps the server's order endpoints: placing a plan or course order, checking whether an order is
 * paid, and activating a plan with a card number and password. Each public method builds the
 * Retrofit interface through Network.createApi, queues the call asynchronously and passes the
 * result to two lambdas through callback, so callers never see Retrofit types. OrderActivity makes
 * an order first and queries it once Alipay returns, while card activates a plan without any
 * order.
 */
package com.ixdalio.rx.payment

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.RxCallback
import com.ixdalio.rx.payment.model.OrderResp
import com.ixdalio.rx.payment.model.OrderStateResp
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiPayment {
    /**
     * The POST calls send their arguments as form fields in the request body, while query sends
     * order_id in the URL.
     */
    interface Order {
        @FormUrlEncoded
        @POST("order/plan")
        fun planOrder(@Field("login_name") loginName: String, @Field("plan_id") planId: String): Call<OrderResp>

        @FormUrlEncoded
        @POST("order/course")
        fun courseOrder(@Field("login_name") loginName: String, @Field("course_id") courseId: String): Call<OrderResp>

        @GET("order/query")
        fun query(@Query("order_id") orderId: String): Call<OrderStateResp>

        @FormUrlEncoded
        @POST("order/card")
        fun card(@Field("login_name") loginName: String, @Field("plan_id") planId: String,
                 @Field("card_no") cardNo: String, @Field("card_pwd") cardPwd: String): Call<BaseResp>
    }

    /**
     * Adapts the success and failure lambdas to one RxCallback, so each public method needs only
     * one line. RxCallback decides what counts as a failure and which code and message it carries.
     */
    private fun <T> callback(success: (T) -> Unit, failure: (Int, String) -> Unit) = object : RxCallback<T>() {
        override fun onResponse(model: T) = success.invoke(model)

        override fun onFailure(errorCode: Int, message: String) = failure.invoke(errorCode, message)
    }

    fun planOrder(loginName: String, planId: String, success: (OrderResp) -> Unit, failure: (Int, String) -> Unit) {
        Network.createApi(Order::class.java).planOrder(loginName, planId).enqueue(callback(success, failure))
    }

    fun courseOrder(loginName: String, courseId: String, success: (OrderResp) -> Unit, failure: (Int, String) -> Unit) {
        Network.createApi(Order::class.java).courseOrder(loginName, courseId).enqueue(callback(success, failure))
    }

    fun query(orderId: String, success: (OrderStateResp) -> Unit, failure: (Int, String) -> Unit) {
        Network.createApi(Order::class.java).query(orderId).enqueue(callback(success, failure))
    }

    fun card(loginName: String, planId: String, cardNo: String, cardPwd: String,
             success: (BaseResp) -> Unit, failure: (Int, String) -> Unit) {
        Network.createApi(Order::class.java).card(loginName, planId, cardNo, cardPwd).enqueue(callback(success, failure))
    }
}
