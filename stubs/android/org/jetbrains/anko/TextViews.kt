// Stand-in for Anko's TextView helper setTextColorResource (org.jetbrains.anko): Anko's Kotlin metadata is
// too new for this build's compiler.
package org.jetbrains.anko

import android.widget.TextView
import androidx.core.content.ContextCompat

fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))
