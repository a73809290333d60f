package com.ixdalio.rx.network.callback

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * An answer whose payload is under "data".
 */
open class DataResp<T> : BaseResp() {
    var data: T? = null
}

/**
 * Hands a DataResp to a listener: status 0 to success with the data, a business status or an HTTP
 * error to failure, a transport failure to error.
 */
class ListenerCallback<T>(private val success: (T?) -> Unit,
                          private val failure: (Int, String) -> Unit,
                          private val error: (String) -> Unit) : Callback<DataResp<T>> {

    constructor(l: Network.OnResponseModelListener<T>) : this(l::onSuccess, l::onFailure, l::onError)

    override fun onResponse(call: Call<DataResp<T>>, response: Response<DataResp<T>>) {
        val body = response.body()
        when {
            !response.isSuccessful || body == null -> failure(response.code(), response.message())
            body.status != 0 -> failure(body.status, body.message)
            else -> success(body.data)
        }
    }

    override fun onFailure(call: Call<DataResp<T>>, t: Throwable) {
        error(t.message ?: t.toString())
    }

    companion object {
        fun <T> list(l: Network.OnResponseListListener<T>) = ListenerCallback<List<T>>(l::onSuccess, l::onFailure, l::onError)

        fun base(l: Network.OnResponseBaseListener) = ListenerCallback<Any>({ l.onSuccess() }, l::onFailure, l::onError)
    }
}
