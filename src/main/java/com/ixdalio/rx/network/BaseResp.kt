package com.ixdalio.rx.network

/**
 * Every answer of the server carries a status (0 is success) and a message.
 */
open class BaseResp {
    var message: String = ""
    var status: Int = 0
}
