/*
 * Pairs a mutable list of positions with a current checking position that starts at 0.
 */
package com.ixdalio.rx.activity

internal data class FaceVerifyPositionInfo(
        val positionList: MutableList<Int>,
        var currentCheckingPosition: Int = 0
)
