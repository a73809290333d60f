/*
 * Shows a single-choice dialog listing the user's platforms by name. A tap dismisses it and hands
 * the tapped platform's name and id to the listener; with a null platform list nothing is shown.
 */
package com.ixdalio.rx.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.network.user.UserModel

/**
 * Asks which of the user's platforms to use, the current one checked first.
 */
class SelectPlatformView(private val activity: Activity, private val curPlatformId: String?,
                         private val platforms: List<UserModel.PlatformIdsModel>?, private val listener: OnPlatformChangeListener) {

    interface OnPlatformChangeListener {
        fun onPlatformChange(platformName: String, platformId: String)
    }

    fun show() {
        val list = platforms ?: return
        // indexOfFirst gives -1 when the current id matches no platform, which leaves no item
        // checked. A null name or id is passed on as an empty string.
        AlertDialog.Builder(activity).setTitle("切换平台")
            .setSingleChoiceItems(list.map { it.platformName ?: "" }.toTypedArray(), list.indexOfFirst { it.platformId == curPlatformId }) { dialog, which ->
                dialog.dismiss()
                listener.onPlatformChange(list[which].platformName ?: "", list[which].platformId ?: "")
            }.show()
    }
}
