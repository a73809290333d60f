package com.ixdalio.rx.payment.model

import com.ixdalio.rx.network.BaseResp

/**
 * A new order: its id, its price, the order string handed to Alipay, and for a course its name.
 */
class OrderResp(val order_id: String = "", val price: Double = 0.0, val orderInfo: String = "", val name: String? = null) : BaseResp()

/**
 * The state of an order as the server knows it.
 */
class OrderStateResp(val paid: Boolean = false) : BaseResp()
