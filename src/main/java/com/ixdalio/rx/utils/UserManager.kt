/*
 * Stores the signed-in account as one JSON string in a private preferences file and answers
 * questions about it. setUser writes that string, each getter parses it afresh through getUser,
 * and clearUser empties the file. With nothing stored, getUser returns an account with default
 * values, so getLoginName answers an empty string and isLogin counts that as signed out.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.network.user.UserModel

/**
 * The signed-in user, kept as JSON in the app's preferences.
 */
object UserManager {

    /**
     * This file is separate from the default preferences used by PreferenceUtils, so clearUser
     * leaves those settings alone.
     */
    private const val PREFS = "user"
    private const val KEY_USER = "user_info"

    /**
     * Set once the account's details have been fetched from the server in this run.
     */
    private var getInfo = false

    /**
     * The flag is only written here and lives in memory, so it resets when the process restarts.
     */
    fun setGetInfo(getInfo: Boolean) {
        this.getInfo = getInfo
    }

    fun setUser(context: Context, user: UserModel.UserInfoModel) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_USER, Gson().toJson(user)).apply()
    }

    fun getUser(context: Context): UserModel.UserInfoModel {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, null)
        return json?.let { Gson().fromJson(it, UserModel.UserInfoModel::class.java) } ?: UserModel.UserInfoModel()
    }

    fun clearUser(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * With no stored user, opens LoginActivity and answers false.
     */
    fun isLogin(context: Context): Boolean {
        // Signed in means a non-empty login name; an account stored without a loginName counts as
        // signed out.
        if (getLoginName(context).isNotEmpty()) return true
        context.startActivity(Intent(context, LoginActivity::class.java))
        return false
    }

    fun isInternal(context: Context): Boolean = getUser(context).isInternal

    fun getLoginName(context: Context): String = getUser(context).loginName ?: ""

    fun getUserId(context: Context): String = getUser(context).id

    fun getNickName(context: Context): String = getUser(context).nickName ?: ""

    fun getRealName(context: Context): String? = getUser(context).realName

    fun getMobile(context: Context): String = getUser(context).mobile ?: ""

    fun getAvatarUrl(context: Context): String? = getUser(context).avatarUrl

    fun getSex(context: Context): String? = getUser(context).sex

    fun getSignature(context: Context): String = getUser(context).signature ?: ""

    fun getPlatform(context: Context): List<UserModel.PlatformIdsModel>? = getUser(context).platforms

    fun getActivePlatform(context: Context): String? = getUser(context).activePlatform
}
