/*
 * Reads and writes single values in the default shared preferences. Each getter returns a fixed
 * default when its key was never written, and the token is stored as a Gson JSON string.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.ixdalio.rx.network.app.Token

/**
 * The app's settings: consent, last version run, configuration token, play progress and mobile
 * data downloads.
 */
class PreferenceUtils(context: Context) {

    /**
     * Every instance opens the same default file, so a value written through one instance is seen
     * by another.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(context)

    val protocol: Boolean
        get() = sp.getBoolean("protocol", false)

    val lastVersion: Int
        get() = sp.getInt("lastVersion", 0)

    val playProgress: Int
        get() = sp.getInt("playProgress", 0)

    val canUse3gDownload: Boolean
        get() = sp.getBoolean("canUse3gDownload", false)

    /**
     * apply writes to disk in the background, and the new value can be read at once.
     */
    fun saveProtocol(protocol: Boolean) = sp.edit().putBoolean("protocol", protocol).apply()

    fun saveLastVersion(version: Int) = sp.edit().putInt("lastVersion", version).apply()

    fun savePlayProgress(progress: Int) = sp.edit().putInt("playProgress", progress).apply()

    fun saveCanUse3gDownload(canUse: Boolean) = sp.edit().putBoolean("canUse3gDownload", canUse).apply()

    fun saveToken(token: Token) = sp.edit().putString("token", Gson().toJson(token)).apply()

    /**
     * Null when no token was saved, or after delToken.
     */
    fun getToken(): Token? = sp.getString("token", null)?.let { Gson().fromJson(it, Token::class.java) }

    fun delToken() = sp.edit().remove("token").apply()
}
