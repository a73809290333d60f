package com.ixdalio.rx

import android.app.Application
import android.preference.PreferenceManager
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.network.Network
import java.util.UUID

class RxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Network.init(this)
        Download.init(this)
    }

    companion object {

        lateinit var instance: RxApplication

        private var pushCustomContent: String? = null

        /**
         * This install's id, made once; the server keeps image and SMS codes under it.
         */
        @JvmStatic
        fun getTokenId(): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(instance)
            return sp.getString("tokenId", null) ?: UUID.randomUUID().toString().also {
                sp.edit().putString("tokenId", it).apply()
            }
        }

        /**
         * The custom content of the last push message that opened the app.
         */
        @JvmStatic
        fun getbDPushCustomContent(): String? = pushCustomContent

        @JvmStatic
        fun setbDPushCustomContent(content: String?) {
            pushCustomContent = content
        }
    }
}
