// Stand-in for Anko's TextView helper setTextColorResource (org.jetbrains.anko), which no registry here
// serves.
package org.jetbrains.anko

import android.widget.TextView
import androidx.core.content.ContextCompat

fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))
