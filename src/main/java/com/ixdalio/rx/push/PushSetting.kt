/*
 * Stores push-notification state (an on/off switch, a bind flag, a channel id and a user id) in
 * the app's default SharedPreferences, so every instance of this class reads and writes the same
 * values. Each update uses apply(), which changes the in-memory value at once and writes it to
 * disk in the background.
 */
package com.ixdalio.rx.push

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PushSetting {

    private val keyPushAvailable = "keyPushAvailable"
    private val keyBindFlag = "bind_flag" //推送绑定标记
    private val keyChannelId = "push_channel_id"
    private val keyUserId= "push_user_id"

    /**
     * Push counts as available until updatePushStatus has stored false.
     */
    fun isAvailable(context: Context): Boolean = getSP(context).getBoolean(keyPushAvailable, true)

    fun updatePushStatus(context: Context, available:Boolean) {
        getSP(context).edit().putBoolean(keyPushAvailable, available).apply()
    }

    fun updateBindFlag(context: Context, flag: String) {
        getSP(context).edit().putString(keyBindFlag, flag).apply()
    }

    /**
     * Returns an empty string when no channel id has been saved; getUserId does the same for the
     * user id.
     */
    fun getChannelId(context: Context): String = getSP(context).getString(keyChannelId, "") ?: ""

    fun updateChannelId(context: Context, pushChannelId: String) {
        getSP(context).edit().putString(keyChannelId, pushChannelId).apply()
    }

    fun getUserId(context: Context): String = getSP(context).getString(keyUserId, "") ?: ""

    fun updateUserId(context: Context, pushUserId: String) {
        getSP(context).edit().putString(keyUserId, pushUserId).apply()
    }

    private fun getSP(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

}
