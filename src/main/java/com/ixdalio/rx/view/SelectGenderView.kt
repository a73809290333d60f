/*
 * Shows a single-choice dialog of the two sexes with the given index checked. The first tap
 * dismisses it and reports the choice to the listener.
 */
package com.ixdalio.rx.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Asks for the sex, gender (0 男, 1 女) checked first.
 */
class SelectGenderView(private val activity: Activity, private val gender: Int, private val listener: OnGenderChangeListener) {

    interface OnGenderChangeListener {
        fun onMaleChecked()

        fun onFemaleChecked()
    }

    fun show() {
        AlertDialog.Builder(activity).setTitle("性别").setSingleChoiceItems(arrayOf("男", "女"), gender) { dialog, which ->
            dialog.dismiss()
            // Any index other than 0 counts as female.
            if (which == 0) listener.onMaleChecked() else listener.onFemaleChecked()
        }.show()
    }
}
