package com.ixdalio.rx.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.network.app.LatestVersion
import com.ixdalio.rx.network.app.Token

/**
 * Offers the server's latest version when it is newer than the one running.
 */
class UpdateUtils private constructor() {

    interface CheckUpdateListener {
        /** isUpdate: the user went to get the update. false also when there is none. */
        fun hasUpdate(isUpdate: Boolean)

        fun cancelUpdate()
    }

    /**
     * showLatest: say so when the running version is the latest.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showUpdate(context: Context, showLatest: Boolean, listener: CheckUpdateListener, versionCode: Int,
                   latest: LatestVersion, token: Token) {
        if (latest.versionCode <= versionCode) {
            if (showLatest) ToastUtils.showToast(context, "已是最新版本")
            listener.hasUpdate(false)
            return
        }
        AlertDialog.Builder(context)
            .setTitle("发现新版本 ${latest.versionName}")
            .setMessage(latest.description)
            .setCancelable(false)
            .setPositiveButton("立即更新") { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)))
                listener.hasUpdate(true)
            }
            .setNegativeButton("取消") { _, _ -> listener.cancelUpdate() }
            .show()
    }

    companion object {
        private val instance = UpdateUtils()

        fun getInstance() = instance
    }
}
