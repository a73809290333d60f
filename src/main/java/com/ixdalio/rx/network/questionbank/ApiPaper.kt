/*
 * Fetches one page of exam papers. It uses its own RxCallback, so the PaperListResp answer is
 * unwrapped to its paperList before success runs, and a failure passes straight to failure with
 * its code and message.
 */
package com.ixdalio.rx.network.questionbank

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.RxCallback
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

object ApiPaper {
    interface Paper {
        /**
         * type is sent as PaperType.name, e.g. "Mock".
         */
        @GET("paper/list")
        fun list(@Query("login_name") loginName: String, @Query("type") type: String, @Query("page") page: Int): Call<PaperListResp>
    }

    /**
     * One page (10 rows) of the user's papers of type, with the total count.
     */
    fun list(loginName: String, type: PaperType, page: Int, success: (PaperListModelWrapper) -> Unit, failure: (Int, String) -> Unit) =
            Network.createApi(Paper::class.java).list(loginName, type.name, page).enqueue(object : RxCallback<PaperListResp>() {
                override fun onResponse(model: PaperListResp) = success(model.paperList)

                override fun onFailure(errorCode: Int, message: String) = failure(errorCode, message)
            })
}
