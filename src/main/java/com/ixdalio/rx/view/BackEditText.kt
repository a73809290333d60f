/*
 * Reports the back key to a single listener before the input method sees it, without consuming the
 * key.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that tells its BackListener when the back key closes the keyboard. */
class BackEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs) {

    interface BackListener {
        fun back(view: TextView)
    }

    private var backListener: BackListener? = null

    fun setBackListener(listener: BackListener?) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key release is reported, so one press calls back once, and super still runs, so
        // the keyboard still closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backListener?.back(this)
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
