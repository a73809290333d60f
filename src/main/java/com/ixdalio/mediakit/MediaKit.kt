package com.ixdalio.mediakit

import android.content.Context
import android.content.SharedPreferences
import com.ixdalio.rx.RxApplication

object MediaKit {

    /** The request code the plan player is started with. */
    const val REQUEST_PLAN_PLAYER_ACTIVITY = 1001

    /** The furthest point played per video URL, in seconds. */
    internal fun progressRecord(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences("media_progress_record", Context.MODE_PRIVATE)

    /**
     * Forgets the play positions kept per video (on log-out, so that the next user starts afresh).
     */
    fun clearProgressRecord() {
        progressRecord(RxApplication.instance).edit().clear().apply()
    }
}
