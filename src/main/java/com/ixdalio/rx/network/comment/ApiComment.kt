/*
 * Sends a course's comment calls to the server through Retrofit. The Comment interface declares
 * two form-encoded POSTs and one GET query. Each ApiComment method builds that interface through
 * Network.createApi, enqueues the call and routes the answer into a Network listener through
 * ListenerCallback. Adding and removing only report success or failure to the listener, while
 * listing delivers a CourseComment page.
 */
package com.ixdalio.rx.network.comment

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiComment {
    interface Comment {
        @FormUrlEncoded
        @POST("comment/add")
        fun add(@Field("login_name") loginName: String, @Field("nick_name") nickName: String, @Field("course_id") courseId: String,
                @Field("type") type: String, @Field("content") content: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("comment/remove")
        fun remove(@Field("login_name") loginName: String, @Field("comment_id") commentId: String,
                   @Field("type") type: String): Call<DataResp<Any>>

        @GET("comment/list")
        fun list(@Query("course_id") courseId: String, @Query("page") page: Int): Call<DataResp<CourseComment>>
    }

    /**
     * A getter with no backing field, so every call of add, remove or list goes through
     * Network.createApi rather than a stored instance.
     */
    private val api: Comment
        get() = Network.createApi(Comment::class.java)

    /**
     * type: what is commented on, "course".
     */
    fun add(loginName: String, nickName: String, courseId: String, type: String, content: String, l: Network.OnResponseBaseListener) =
            api.add(loginName, nickName, courseId, type, content).enqueue(ListenerCallback.base(l))

    /**
     * Only the author may remove a comment.
     */
    fun remove(loginName: String, commentId: String, type: String, l: Network.OnResponseBaseListener) =
            api.remove(loginName, commentId, type).enqueue(ListenerCallback.base(l))

    /**
     * A course's comments, newest first, in pages of 10 (page from 1), with their total count.
     */
    fun list(courseId: String, page: Int, l: Network.OnResponseModelListener<CourseComment>) =
            api.list(courseId, page).enqueue(ListenerCallback(l))
}
