package com.ixdalio.planmodulekotlin.utils

import android.app.Activity
import android.app.ProgressDialog

object Utils {

    private var progressDialog: ProgressDialog? = null

    private var owner: Activity? = null

    /**
     * Shows a progress dialog over activity, or hides the one showing.
     */
    fun toggleProgressDialog(activity: Activity) {
        if (progressDialog?.isShowing == true) {
            hideProgressDialog(owner!!)
        } else {
            progressDialog = ProgressDialog.show(activity, null, "加载中…", true, false)
            owner = activity
        }
    }

    /**
     * Hides the progress dialog of activity, as it leaves the screen.
     */
    @JvmStatic
    fun hideProgressDialog(activity: Activity) {
        if (owner == activity) {
            progressDialog?.dismiss()
            progressDialog = null
            owner = null
        }
    }
}
