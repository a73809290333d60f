/*
 * Row data: icon resource, label, changeable value and click handler.
 */
package com.ixdalio.rx.fragment

import android.view.View
import androidx.annotation.DrawableRes

data class Entry(
    @DrawableRes val icon: Int,
    val label: String,
    var value : String?,
    val onClick: (View) -> Unit
)
