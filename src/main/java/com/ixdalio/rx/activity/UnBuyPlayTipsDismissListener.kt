/*
 * Dialog button handler that only dismisses the dialog, for any button.
 */
package com.ixdalio.rx.activity

import android.content.DialogInterface

internal object UnBuyPlayTipsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
