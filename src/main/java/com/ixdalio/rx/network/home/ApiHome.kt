package com.ixdalio.rx.network.home

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import com.ixdalio.rx.network.callback.RxCallback
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

object ApiHome {
    interface Home {
        @GET("home/page")
        fun home(@Query("login_name") loginName: String, @Query("card_id") cardId: String, @Query("page") page: Int): Call<ResponseBody>

        @GET("home/search")
        fun doGlobalSearch(@Query("login_name") loginName: String, @Query("word") word: String): Call<DataResp<List<SearchEntity>>>
    }

    /**
     * The courses whose name holds word.
     */
    fun doGlobalSearch(loginName: String, word: String, l: Network.OnResponseListListener<SearchEntity>) =
            Network.createApi(Home::class.java).doGlobalSearch(loginName, word).enqueue(ListenerCallback.list(l))

    /**
     * The home page as Tangram JSON (the answer's "data", as text): with a blank cardId its cards,
     * else page (a batch for a refresh card, a tab for a tab card) of that card:
     * {"items":[cells], "hasMore":Boolean}.
     */
    fun home(loginName: String, cardId: String, page: Int, l: Network.OnResponseStringListener) {
        Network.createApi(Home::class.java).home(loginName, cardId, page).enqueue(object : RxCallback<ResponseBody>() {
            override fun onResponse(model: ResponseBody) {
                val answer = JSONObject(model.string())
                if (answer.optInt("status") != 0) {
                    l.onFailure(answer.optInt("status"), answer.optString("message"))
                } else {
                    l.onSuccess(answer.get("data").toString())
                }
            }

            override fun onFailure(errorCode: Int, message: String) {
                if (errorCode == -1) l.onError(message) else l.onFailure(errorCode, message)
            }
        })
    }
}
