// Stand-in for Anko's Fragment.startActivity (org.jetbrains.anko.support.v4): Anko's Kotlin metadata
// is too new for this build's compiler.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

inline fun <reified T : Activity> Fragment.startActivity() = startActivity(Intent(requireContext(), T::class.java))
