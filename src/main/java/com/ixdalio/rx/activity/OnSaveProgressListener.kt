package com.ixdalio.rx.activity

/**
 * The answer to a progress save.
 */
interface OnSaveProgressListener {
    fun onSaveSuccess()

    fun onSaveFail()
}
