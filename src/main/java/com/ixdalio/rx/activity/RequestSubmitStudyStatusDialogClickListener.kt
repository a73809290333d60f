/*
 * Dialog button handler that finishes the activity of the given RequestSubmitStudyStatusListener,
 * whichever button is pressed.
 */
package com.ixdalio.rx.activity

import android.content.DialogInterface

class RequestSubmitStudyStatusDialogClickListener(private val listener: RequestSubmitStudyStatusListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener.activity.finish()
    }
}
