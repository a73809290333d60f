/*
 * Handles the result of saving playback progress for a TaoCourseInfoActivity. On success it clears
 * the activity's pending save listener and moves playback on. If the playing section still has the
 * in-progress status, it first marks that section finished. On failure it shows the activity's
 * save-fail dialog and a toast.
 */
package com.ixdalio.rx.activity

import android.widget.Toast

import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.network.course.CourseInfoModel

class OnPlayFinishSaveProgressListener(private val course: CourseInfoModel.CourseModel,
                                       private val activity: TaoCourseInfoActivity) : OnSaveProgressListener {

    override fun onSaveSuccess() {
        activity.saveProgressDialog?.dismiss()
        activity.onSaveProgressListener = null
        // Nothing is played while a face check is running, but the dialog and the listener are
        // still cleared.
        if (!activity.checkingFace) {
            if (course.isBuy) {
                if (activity.playingVideo?.rawSection?.studyStatus == "学习中") {
                    activity.playingVideo?.rawSection?.studyStatus = "已学完"
                    // Only page index 1 is updated, and only when it holds a
                    // TaoCourseChapterFragment, so the chapter list shows the same status.
                    if (activity.pageAdapter.fragments.size > 1 && activity.pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        (activity.pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(activity.currentChapterId, activity.currentSectionId, "已学完")
                    }
                }
                activity.playNextVideo()
            } else {
                // Courses that are not bought go to playFreeVideo instead of the next video.
                activity.playFreeVideo()
            }
        }
    }

    override fun onSaveFail() {
        activity.saveProgressDialog?.dismiss()
        activity.showSaveFailDialog()
        Toast.makeText(activity, "进度提交失败", Toast.LENGTH_SHORT).show()
    }
}
