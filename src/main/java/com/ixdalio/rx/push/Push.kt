package com.ixdalio.rx.push

import android.content.Context
import android.content.Intent
import com.pushservice.PushManager

/**
 * Binds this install to the push service while the setting allows; new push ids are kept in
 * PushSetting and announced with PUSH_ACTION, so the config is synced with them.
 */
object Push {

    fun initPush(context: Context) {
        val setting = PushSetting()
        if (!setting.isAvailable(context)) return
        PushManager.startWork(context.applicationContext) { channelId, userId ->
            setting.updateBindFlag(context, "1")
            if (channelId != setting.getChannelId(context) || userId != setting.getUserId(context)) {
                setting.updateChannelId(context, channelId)
                setting.updateUserId(context, userId)
                context.sendBroadcast(Intent("PUSH_ACTION"))
            }
        }
    }

    fun updateStatus(context: Context, available: Boolean) {
        PushSetting().updatePushStatus(context, available)
        if (available) {
            initPush(context)
        } else {
            PushManager.stopWork(context.applicationContext)
            PushSetting().updateBindFlag(context, "0")
        }
    }
}
