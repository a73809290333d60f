package com.ixdalio.rx.network.message

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiMessage {
    interface Message {
        @GET("message/category")
        fun category(@Query("login_name") loginName: String): Call<DataResp<List<MessageCategoryModel>>>

        @GET("message/list")
        fun list(@Query("login_name") loginName: String, @Query("type") type: String): Call<DataResp<List<MessageModel>>>

        @FormUrlEncoded
        @POST("message/read")
        fun read(@Field("login_name") loginName: String, @Field("type") type: String): Call<DataResp<Any>>
    }

    private val api: Message
        get() = Network.createApi(Message::class.java)

    /**
     * The categories with the user's unread counts. A transport failure reaches failure as -1.
     */
    fun category(loginName: String, success: (List<MessageCategoryModel>) -> Unit, failure: (Int, String) -> Unit) =
            api.category(loginName).enqueue(ListenerCallback({ success(it ?: emptyList()) }, failure, { failure(-1, it) }))

    /**
     * The messages of the category of type, newest first.
     */
    fun list(loginName: String, type: String, success: (List<MessageModel>) -> Unit, failure: (Int, String) -> Unit) =
            api.list(loginName, type).enqueue(ListenerCallback({ success(it ?: emptyList()) }, failure, { failure(-1, it) }))

    /**
     * Marks every message of the category of type read; success runs only once the server has.
     */
    fun read(loginName: String, type: String, success: () -> Unit) =
            api.read(loginName, type).enqueue(ListenerCallback<Any>({ success() }, { _, _ -> }, {}))
}
