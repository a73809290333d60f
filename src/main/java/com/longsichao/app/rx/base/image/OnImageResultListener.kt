package com.longsichao.app.rx.base.image

/**
 * Receives the local paths of the images picked.
 */
interface OnImageResultListener {
    fun OnImageResult(result: List<String>)
}
