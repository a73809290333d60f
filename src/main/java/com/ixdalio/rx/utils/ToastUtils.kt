/*
 * Shows a short toast from text or from a string resource, and does nothing when the context is
 * null.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtils {

    fun showToast(context: Context?, msg: String) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    fun showToast(context: Context?, @StringRes msg: Int) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
