/*
 * Handles the reply to submitting study status for TaoCourseInfoActivity. A failure sets limitPlay
 * and pauses the video view. With status 1 it then shows a dialog that cannot be cancelled and
 * whose button closes the activity; any other status gets a long toast.
 */
package com.ixdalio.rx.activity

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.ixdalio.mediakit.ui.widget.CourseVideoView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network

class RequestSubmitStudyStatusListener(val activity: TaoCourseInfoActivity) : Network.OnResponseBaseListener {

    override fun onFailure(status: Int, message: String) {
        activity.limitPlay = true
        activity.findViewById<CourseVideoView>(R.id.video_view).pausePlay(true)
        if (status == 1) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.tips)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.got_it, RequestSubmitStudyStatusDialogClickListener(this))
                    .show()
        } else {
            Toast.makeText(activity.context, "视频已暂停播放" + message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Success needs no action.
     */
    override fun onSuccess() {

    }

    /**
     * Unlike onFailure, this does not set limitPlay or pause the video; it only shows the toast.
     */
    override fun onError(message: String) {
        Toast.makeText(activity.context, "视频已暂停播放" + message, Toast.LENGTH_LONG).show()
    }
}
