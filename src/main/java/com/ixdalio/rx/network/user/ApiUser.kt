package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import com.ixdalio.rx.network.course.CourseEntity
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

object ApiUser {
    interface User {
        @GET("user/course")
        fun myCourse(@Query("login_name") loginName: String, @Query("page") page: Int): Call<DataResp<List<CourseEntity>>>

        @GET("user/favor")
        fun myFavor(@Query("login_name") loginName: String, @Query("page") page: Int): Call<DataResp<List<CourseEntity>>>
    }

    private val api: User
        get() = Network.createApi(User::class.java)

    /**
     * The courses the user owns, 10 a page, page from 1.
     */
    fun myCourse(loginName: String, page: Int, l: Network.OnResponseListListener<CourseEntity>) =
            api.myCourse(loginName, page).enqueue(ListenerCallback.list(l))

    /**
     * The courses the user keeps among their favourites, 10 a page, page from 1.
     */
    fun myFavor(loginName: String, page: Int, l: Network.OnResponseListListener<CourseEntity>) =
            api.myFavor(loginName, page).enqueue(ListenerCallback.list(l))
}
