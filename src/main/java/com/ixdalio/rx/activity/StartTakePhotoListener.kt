/*
 * Handles the server reply that comes before an in-play face check. On success it sets hasChecked
 * and starts FaceKit verification for the current section at the given progress. It passes an
 * empty study id when the course has none. Failures and errors show the message as a toast.
 */
package com.ixdalio.rx.activity

import android.widget.Toast

import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel

class StartTakePhotoListener(private val model: CourseInfoModel.CourseModel,
                             private val activity: TaoCourseInfoActivity,
                             private val progress: Int) : Network.OnResponseBaseListener {

    override fun onSuccess() {
        activity.hasChecked = true
        FaceKit.courseVideoPlayingVerify(activity, activity.courseId, activity.currentSectionId,
                progress, activity.packageId, model.studyId ?: "")
    }

    override fun onFailure(status: Int, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Status 2 also calls clearProcessPlayAgain on the activity.
        if (status == 2) {
            activity.clearProcessPlayAgain()
        }
    }

    override fun onError(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

}
