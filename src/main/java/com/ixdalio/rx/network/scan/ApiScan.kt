/*
 * Offers the scan calls in two styles. verifyFace and verifyToken are suspend functions that await
 * a BaseResp, while scanLogin enqueues an RxCallback and reduces the answer to success, or to a
 * code and a message.
 */
package com.ixdalio.rx.network.scan

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.await
import com.ixdalio.rx.network.callback.RxCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Checks tied to a QR code the platform issued (its token), and the scan-to-log-in steps, posted to
 * the QR's own URL.
 */
object ApiScan {
    interface Scan {
        @FormUrlEncoded
        @POST("scan/verifyFace")
        fun verifyFace(@Field("token") token: String, @Field("imageBase64") imageBase64: String): Call<BaseResp>

        @FormUrlEncoded
        @POST("scan/verifyToken")
        fun verifyToken(@Field("token") token: String): Call<BaseResp>

        @POST
        fun login(@Url url: String): Call<BaseResp>
    }

    suspend fun scanVerifyFace(token: String, imageBase64: String): BaseResp =
        Network.createApi(Scan::class.java).verifyFace(token, imageBase64).await()

    suspend fun scanVerifyToken(token: String): BaseResp =
        Network.createApi(Scan::class.java).verifyToken(token).await()

    /**
     * The callbacks run on the main thread.
     */
    fun scanLogin(url: String, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) =
        Network.createApi(Scan::class.java).login(url).enqueue(object : RxCallback<BaseResp>() {
            // The BaseResp itself is dropped; onSuccess receives no data.
            override fun onResponse(model: BaseResp) = onSuccess()

            override fun onFailure(errorCode: Int, message: String) = onFailure(errorCode, message)
        })
}
