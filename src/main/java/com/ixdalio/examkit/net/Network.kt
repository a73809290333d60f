package com.ixdalio.examkit.net

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The exam module's Retrofit service, built on the base URL of the config set last; callbacks run
 * on the main thread.
 */
object Network {
    private lateinit var config: NetworkConfig

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun setNetworkConfig(config: NetworkConfig) {
        this.config = config
    }

    val loginName: String
        get() = config.loginName

    fun createApi(): ExamApi = Retrofit.Builder().baseUrl(config.baseUrl)
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .addConverterFactory(MoshiConverterFactory.create(moshi)).build()
            .create(ExamApi::class.java)
}
