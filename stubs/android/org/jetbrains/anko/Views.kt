// Stand-in for Anko's View property backgroundColor (org.jetbrains.anko): Anko's Kotlin metadata is too new
// for this build's compiler.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(color) = setBackgroundColor(color)
