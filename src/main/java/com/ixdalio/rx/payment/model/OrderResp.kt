package com.ixdalio.rx.payment.model

import com.ixdalio.rx.network.BaseResp

/**
 * A new order: its id, its price and the order string handed to Alipay.
 */
class OrderResp(val order_id: String = "", val price: Double = 0.0, val orderInfo: String = "") : BaseResp()

/**
 * The state of an order as the server knows it.
 */
class OrderStateResp(val paid: Boolean = false) : BaseResp()
