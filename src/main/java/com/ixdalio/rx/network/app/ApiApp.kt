package com.ixdalio.rx.network.app

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object ApiApp {
    interface App {
        @FormUrlEncoded
        @POST("favor/add")
        fun addFavor(@Field("login_name") loginName: String, @Field("id") id: String?, @Field("type") type: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("favor/remove")
        fun removeFavor(@Field("login_name") loginName: String, @Field("id") id: String?, @Field("type") type: String): Call<DataResp<Any>>
    }

    private val api: App
        get() = Network.createApi(App::class.java)

    /**
     * Adds a favourite of the user; type: what id names, "course".
     */
    fun addFavor(loginName: String, id: String?, type: String, l: Network.OnResponseBaseListener) =
            api.addFavor(loginName, id, type).enqueue(ListenerCallback.base(l))

    fun removeFavor(loginName: String, id: String?, type: String, l: Network.OnResponseBaseListener) =
            api.removeFavor(loginName, id, type).enqueue(ListenerCallback.base(l))
}
