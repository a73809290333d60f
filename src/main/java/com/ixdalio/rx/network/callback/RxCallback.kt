package com.ixdalio.rx.network.callback

import com.ixdalio.rx.network.BaseResp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A body whose status is 0 goes to onResponse. A business status, an HTTP error or a transport
 * failure (errorCode -1) goes to onFailure.
 */
abstract class RxCallback<T> : Callback<T> {

    abstract fun onResponse(model: T)

    abstract fun onFailure(errorCode: Int, message: String)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        when {
            !response.isSuccessful || body == null -> onFailure(response.code(), response.message())
            body is BaseResp && body.status != 0 -> onFailure(body.status, body.message)
            else -> onResponse(body)
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure(-1, t.message ?: t.toString())
    }
}
