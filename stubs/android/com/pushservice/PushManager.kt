// Stand-in for the push service's client (outside code that no registry serves): starting work
// registers this install with the service, which hands out a channel id and a user id, kept for the
// install, through the listener on the main thread; stopping work unregisters it. No message is
// delivered.
package com.pushservice

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PushManager {

    /** Whether this install is registered. */
    var started = false
        private set

    fun startWork(context: Context, listener: (channelId: String, userId: String) -> Unit) {
        val sp = context.getSharedPreferences("push_service", Context.MODE_PRIVATE)
        val channelId = sp.getString("channel_id", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("channel_id", it).putString("user_id", UUID.randomUUID().toString()).apply()
        }
        val userId = sp.getString("user_id", "")!!
        started = true
        Handler(Looper.getMainLooper()).post { listener(channelId, userId) }
    }

    fun stopWork(context: Context) {
        started = false
    }
}
