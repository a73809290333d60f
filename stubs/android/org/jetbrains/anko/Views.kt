// Stand-in for Anko's View property backgroundColor (org.jetbrains.anko), which no registry here serves.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(color) = setBackgroundColor(color)
